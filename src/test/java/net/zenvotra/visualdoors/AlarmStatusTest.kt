/*
 * Checks the alarm-status page, pager index 8, which the drawer opens with nav_009. A running
 * report must fill the alarm list, the counters, the energy line and the running time, and keep
 * wrapper2 hidden. Clearing the report's running byte must switch the page to wrapper2 and hide
 * wrapper1. When the app closes before the READ_CONFIG (0x07) answer arrives, READ_STATUS (0x0C)
 * must never be sent.
 */
package net.zenvotra.visualdoors

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmStatusTest : AppTestBase() {
    @Test
    fun runningReportShowsDetailsAndStoppedShowsPlaceholder() {
        val activity = launch()
        open(activity, R.id.nav_009)
        val status = page<Fragment>(activity, 8).requireView()
        fun text(id: Int) = status.findViewById<TextView>(id).text.toString()
        // The wait covers both the alarm list and the "(30 " part of the energy line, so the
        // exact-text assertions below never read a half-filled page.
        waitUntil { text(R.id.allarmi).isNotEmpty() && text(R.id.lucePorta).contains("(30 ") }
        assertEquals("Alarm 0: Overcurrent (2 min 5 s)\nAlarm 1: Safety barrier (60 min 0 s)\n", text(R.id.allarmi))
        assertEquals("Counter 1: 1500\nCounter 2: 320\nCounter 3: 12\n", text(R.id.details))
        assertEquals("Energy used: 36000 (30 per resolution unit)", text(R.id.lucePorta))
        assertEquals("Running time: 70 h 15 min", text(R.id.minutiVita))
        assertEquals(View.GONE, status.findViewById<View>(R.id.wrapper2).visibility)

        // Offset 64 is where StatusReport reads its running flag in ProtocolTest: 1 means running
        // and 2 means not. Writing 0 here makes the next poll show the stopped layout.
        controller.report[64] = 0
        waitUntil { status.findViewById<View>(R.id.wrapper2).visibility == View.VISIBLE }
        assertEquals(View.GONE, status.findViewById<View>(R.id.wrapper1).visibility)
    }

    @Test
    fun closingBeforeTheConfigurationReplyStartsNoPolling() {
        val activity = launch()
        // closeBeforeAnswering holds the controller's lock while the page opens. The 0x07 request
        // therefore reaches the controller, but its answer only comes after the activity is
        // destroyed.
        closeBeforeAnswering { open(activity, R.id.nav_009) }
        assertNotNull(controller.last(0x07))
        assertNull(controller.last(0x0C))
    }
}
