package net.zenvotra.visualdoors

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        assertEquals(7, asked.size)
        assertTrue(toast()!!.endsWith(asked.last()))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noControllerToastsTheError() {
        controller.close()
        val activity = launch(answered = false)
        waitUntil { toast()?.contains("ConnectException") == true }
        assertEquals("Waiting for device", activity.supportActionBar!!.subtitle)
        assertFalse(activity.findViewById<View>(R.id.tbButton2).isEnabled)
    }
}
