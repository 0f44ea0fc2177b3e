package net.zenvotra.visualdoors

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.DoorController
import java.time.Duration

/**
 * Starts the app as the manifest does, against a door controller stand-in on this machine, and
 * lets the main looper run until the replies it waits for have arrived.
 */
abstract class AppTestBase {
    lateinit var controller: DoorController
    lateinit var screen: ActivityController<ActivityMain>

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

    /** Builds ActivityMain and answers the permission prompt, then waits for STATUS's answer. */
    fun launch(grant: Boolean = true, answered: Boolean = grant): ActivityMain {
        screen = Robolectric.buildActivity(ActivityMain::class.java).setup()
        val activity = screen.get()
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) {
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        val prompt = shadowOf(activity).peekNextStartedActivityForResult()
        if (prompt?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            shadowOf(activity).nextStartedActivityForResult
        }
        if (answered) {
            waitUntil { activity.findViewById<View>(R.id.tbButton2).isEnabled }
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

    /** Lets the main looper run for ms of its clock. */
    fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }

    /**
     * Does action while the stand-in holds back its answers, closes the app, and lets the answers
     * through held ms later.
     */
    fun closeBeforeAnswering(held: Long = 0, action: () -> Unit = {}) {
        synchronized(controller) {
            action()
            idle(600)
            screen.pause().stop().destroy()
            Thread.sleep(held)
        }
        idle(2000)
    }

    /** Opens a page through the drawer, as a user picks its item. */
    fun open(activity: ActivityMain, item: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        waitUntil { true }
    }

    fun pager(activity: ActivityMain): ViewPager = activity.findViewById(R.id.pager_main)

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> page(activity: ActivityMain, index: Int): T =
        (pager(activity).adapter as FragmentPagerAdapter).getItem(index) as T

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> subPage(parent: Fragment, pagerId: Int, index: Int): T =
        (parent.requireView().findViewById<ViewPager>(pagerId).adapter as FragmentPagerAdapter).getItem(index) as T

    fun send(activity: ActivityMain) = activity.findViewById<View>(R.id.tbButton2).performClick()

    /** The value a FragmentSeekbar shows. */
    fun shown(root: View, id: Int): String = root.findViewById<View>(id).findViewById<TextView>(R.id.lbValue).text.toString()

    fun slide(root: View, id: Int, progress: Int) {
        root.findViewById<View>(id).findViewById<SeekBar>(R.id.seekbar).progress = progress
    }

    /** Whether a FragmentOnOff shows its "on" image. */
    fun lit(root: View, id: Int): Boolean =
        shadowOf(root.findViewById<View>(id).findViewById<ImageView>(R.id.imageView1).drawable).createdFromResId == R.drawable.button_on

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits for the stand-in to take the command and returns its payload. */
    fun sent(code: Int): ByteArray {
        waitUntil { controller.last(code) != null }
        val request = controller.last(code)
        return request.copyOfRange(1, request.size)
    }

    /** Waits until the latest toast says text. */
    fun toasted(text: String) = waitUntil { toast() == text }
}
