/*
 * Tests start-up. A STATUS answer puts the device name in the subtitle and enables Send. A denied
 * permission prompt toasts the last permission asked for and finishes the activity. A port with
 * nothing listening, or a server that closes without replying, toasts the exception's name and
 * leaves Send disabled.
 */
package net.zenvotra.visualdoors

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun statusPutsDeviceNameInSubtitleAndEnablesSend() {
        val activity = launch()
        assertEquals("Monitor", activity.supportActionBar!!.title)
        assertEquals("DoorUnit-001 (<unknown ssid>)", activity.supportActionBar!!.subtitle)
        assertTrue(activity.findViewById<View>(R.id.tbButton2).isEnabled)
        assertTrue(controller.last(0x01) != null)
    }

    @Test
    fun deniedPermissionToastsAndFinishes() {
        val activity = launch(grant = false)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // All seven permissions are asked for in one request, and the toast must end with the last
        // one's name.
        assertEquals(7, asked.size)
        assertTrue(toast()!!.endsWith(asked.last()))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noControllerToastsTheError() {
        // Closing the controller before launch leaves nothing on the port startController set, so
        // connecting fails with ConnectException. answered = false skips the wait for Send.
        controller.close()
        val activity = launch(answered = false)
        waitUntil { toast()?.contains("ConnectException") == true }
        assertEquals("Waiting for device", activity.supportActionBar!!.subtitle)
        assertFalse(activity.findViewById<View>(R.id.tbButton2).isEnabled)
    }

    @Test
    fun controllerThatHangsUpToastsTheError() {
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Each connection gets up to 100 bytes read from it and is then closed without a reply, so
        // the app's read of the answer hits end of stream. runCatching ends the loop once
        // silent.close makes accept throw.
        thread(isDaemon = true) { runCatching { while (true) silent.accept().use { it.getInputStream().read(ByteArray(100)) } } }
        // This overrides the port startController set, so the app connects to this socket instead.
        System.setProperty("visualdoors.port", silent.localPort.toString())
        val activity = launch(answered = false)
        waitUntil { toast()?.contains("EOFException") == true }
        assertFalse(activity.findViewById<View>(R.id.tbButton2).isEnabled)
        silent.close()
    }
}
