package net.zenvotra.visualdoors

import android.content.pm.PackageManager
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.DoorController
import java.time.Duration

/**
 * Starts the app as the manifest does, against a door controller stand-in on this machine, and
 * lets the main looper run until the replies it waits for have arrived.
 */
abstract class AppTestBase {
    lateinit var controller: DoorController

    @Before
    fun startController() {
        controller = DoorController(0)
        controller.start()
        System.setProperty("visualdoors.host", "127.0.0.1")
        System.setProperty("visualdoors.port", controller.port().toString())
    }

    @After
    fun stopController() {
        controller.close()
    }

    /** Builds ActivityMain and answers the permission prompt; granted, it waits for STATUS. */
    fun launch(grant: Boolean = true): ActivityMain {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) {
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        if (grant) {
            waitUntil { activity.findViewById<android.view.View>(R.id.tbButton2).isEnabled }
        }
        return activity
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }
}
