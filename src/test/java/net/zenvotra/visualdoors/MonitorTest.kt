/*
 * Tests the Monitor page, pager index 0, through its inner pager pager_m00. The control sub-page
 * lights the current program and shows the encoder, the inputs sub-page lights one image per input
 * bit, and the alarms sub-page lights the current alarm. The start button stays disabled until its
 * confirm box is ticked, then sends START_SELECTED or START_DEFAULT depending on the program. Poll
 * errors that arrive after closing must not toast.
 */
package net.zenvotra.visualdoors

import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitorTest : AppTestBase() {
    @Test
    fun pollsLightProgramInputsAndAlarm() {
        // 0b0110 sets input bits 1 and 2, so fi01 and fi02 light while fi00 and fi03 stay dark.
        // Program 5 must light sp05 rather than sp03, and byte 27 set to 16 must light fa04 rather
        // than fa02.
        controller.deviceStatus[25] = 0b0110
        controller.deviceStatus[26] = 5
        controller.deviceStatus[27] = 16
        controller.encoder = 4321
        val activity = launch()
        val main = page<Fragment>(activity, 0)
        val control = subPage<Fragment>(main, R.id.pager_m00, 0).requireView()
        waitUntil { lit(control, R.id.sp05) && control.findViewById<TextView>(R.id.tvEncoder).text == "4321" }
        assertFalse(lit(control, R.id.sp03))

        val pager = main.requireView().findViewById<ViewPager>(R.id.pager_m00)
        pager.currentItem = 1
        val inputs = subPage<Fragment>(main, R.id.pager_m00, 1).requireView()
        waitUntil { lit(inputs, R.id.fi01) && lit(inputs, R.id.fi02) }
        assertFalse(lit(inputs, R.id.fi00) || lit(inputs, R.id.fi03))

        pager.currentItem = 2
        val alarms = subPage<Fragment>(main, R.id.pager_m00, 2).requireView()
        waitUntil { lit(alarms, R.id.fa04) }
        assertFalse(lit(alarms, R.id.fa02))
        // STATUS_QUERY and PAGE_QUERY must both be among the reads the page polls.
        assertTrue(controller.last(0x02) != null && controller.last(0x06) != null)
    }

    @Test
    fun startNeedsConfirmAndFollowsProgram() {
        val activity = launch()
        val control = subPage<Fragment>(page(activity, 0), R.id.pager_m00, 0).requireView()
        val start = control.findViewById<Button>(R.id.btStart)
        val confirm = control.findViewById<CheckBox>(R.id.checkBox2)
        // With no program set by the test, sp03 is lit. Start stays disabled until checkBox2 is
        // ticked.
        waitUntil { lit(control, R.id.sp03) && confirm.isEnabled }
        assertFalse(start.isEnabled)
        confirm.performClick()
        assertTrue(start.isEnabled)
        start.performClick()
        sent(0x25)
        toasted("Sent")

        // Program 0 lights sp00, and then the same button sends START_DEFAULT (0x24) instead of
        // START_SELECTED (0x25).
        controller.deviceStatus[26] = 0
        waitUntil { lit(control, R.id.sp00) }
        start.performClick()
        sent(0x24)
    }

    @Test
    fun pollErrorsAfterClosingAreDropped() {
        launch()
        // Answers are held 1200 ms past destroy, so the poll replies arrive after the activity is
        // gone, and none of them may show a toast.
        closeBeforeAnswering(held = 1200)
        assertNull(toast())
    }
}
