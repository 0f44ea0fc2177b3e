/*
 * Tests the drawer and the activity's life cycle. Each drawer item must select its pager index and
 * title, and show the Send button only on the pages that write. After recreate, the pages must
 * still read and send. The language picker must store its choice and start a new ActivityMain in
 * that locale.
 */
package net.zenvotra.visualdoors

import android.app.Activity
import android.view.View
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest : AppTestBase() {
    @Test
    fun drawerItemsOpenTheirPagesWithTitleAndSendButton() {
        val activity = launch()
        // The items are not in drawer-id order: nav_010 is index 7, nav_009 is 8, nav_008 is 9 and
        // nav_007 is 10.
        val items = listOf(R.id.nav_000, R.id.nav_001, R.id.nav_002, R.id.nav_003, R.id.nav_004, R.id.nav_005,
            R.id.nav_006, R.id.nav_010, R.id.nav_009, R.id.nav_008, R.id.nav_007)
        val titles = listOf("Monitor", "Profiles", "Points", "Outputs", "Commands", "Motor", "Door switches",
            "Reopen", "Alarm status", "Import/Export", "Chart")
        for ((index, item) in items.withIndex()) {
            open(activity, item)
            assertEquals(index, pager(activity).currentItem)
            assertEquals(titles[index], activity.supportActionBar!!.title)
            val shown = activity.findViewById<View>(R.id.tbButton2).visibility == View.VISIBLE
            // Send must be visible only on Profiles, Points, Outputs, Motor, Door switches and
            // Reopen, indexes 1, 2, 3, 5, 6 and 7.
            assertEquals(index in listOf(1, 2, 3, 5, 6, 7), shown)
        }
        // Back from the last page, Chart, must return the pager to Monitor at index 0.
        activity.onBackPressed()
        assertEquals(0, pager(activity).currentItem)
    }

    @Test
    fun pagesStillShowAndSendAfterTheActivityIsRecreated() {
        launch()
        open(screen.get(), R.id.nav_001)
        // recreate replaces the activity, so screen.get() is read again, and the pages come from
        // the new activity's adapter.
        screen.recreate()
        val activity = screen.get()
        waitUntil { activity.findViewById<View>(R.id.tbButton2).isEnabled }
        val profiles = page<Fragment>(activity, 1)
        profiles.requireView().findViewById<ViewPager>(R.id.pager_m01).currentItem = 1
        val closing = subPage<Fragment>(profiles, R.id.pager_m01, 1).requireView()
        slide(closing, R.id.seekbar4, 9)
        send(activity)
        toasted("Sent")
        // seekbar4 of the closing profile writes status byte 12, as SettingsPagesTest also checks.
        assertEquals(9, controller.deviceStatus[12].toInt())

        open(activity, R.id.nav_000)
        val main = page<Fragment>(activity, 0)
        main.requireView().findViewById<ViewPager>(R.id.pager_m00).currentItem = 1
        // Input bit 0 is changed only after recreate, so fi00 lighting shows that polling survived
        // it.
        controller.deviceStatus[25] = 0b0001
        waitUntil { lit(subPage<Fragment>(main, R.id.pager_m00, 1).requireView(), R.id.fi00) }
    }

    @Test
    fun pickedLanguageIsStoredAndShown() {
        val activity = launch()
        activity.findViewById<View>(R.id.tbButton1).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(104, request.requestCode)
        val languages = Robolectric.buildActivity(ActivityLanguage::class.java, request.intent).setup().get()
        val list = languages.findViewById<ListView>(R.id.locales_listview)
        // The item at Language.deu's ordinal must store "de" under the preference key, set
        // AppState's language and finish the picker.
        list.performItemClick(null, Language.deu.ordinal, 0)

        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(languages)
            .getString("Locale.Helper.Selected.Language", null))
        assertEquals(Language.deu, AppState.getLanguage())
        assertTrue(languages.isFinishing)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // The picker starts a fresh ActivityMain. Built from that intent, its locale and its flag
        // button must follow the choice.
        val main = Robolectric.buildActivity(ActivityMain::class.java, shadowOf(languages).nextStartedActivity).setup().get()
        assertEquals("de", main.resources.configuration.locales[0].language)
        val flag = main.findViewById<android.widget.ImageButton>(R.id.tbButton1).drawable
        assertEquals(R.mipmap.de, shadowOf(flag).createdFromResId)
    }
}
