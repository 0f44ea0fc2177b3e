/*
 * Drives the chart page, pager index 10, opened with nav_007. Button bt002 resets the chart: a
 * REFRESH (0x28) is sent, then repeated READ_CHART (0x0D) requests follow until the read is done.
 * Leaving the page stops that polling. Button bt001 sends REFRESH and then SUBMIT_PRIMARY or
 * SUBMIT_SECONDARY, chosen by the mode byte. Button bt003 saves the drawing as a PNG through a
 * document request. codes() gives the command codes in the order the controller received them.
 */
package net.zenvotra.visualdoors

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.widget.Button
import androidx.fragment.app.Fragment
import net.zenvotra.visualdoors.ui.DrawView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DoorController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChartTest : AppTestBase() {
    /**
     * Reads received under the controller's monitor, which is the same lock closeBeforeAnswering
     * holds.
     */
    private fun codes() = synchronized(controller) { controller.received.map { it[0].toInt() } }

    @Test
    fun resetReadsTheWholeChart() {
        val activity = launch()
        open(activity, R.id.nav_007)
        val chart = page<Fragment>(activity, 10).requireView()
        val draw = chart.findViewById<DrawView>(R.id.drawView)
        chart.findViewById<Button>(R.id.bt002).performClick()
        // Ready together with an enabled bt002 marks a finished read. ProtocolTest shows that
        // isReady turns true on a 0xD6 reply whose first byte is 0.
        waitUntil { AppState.isReady() && chart.findViewById<Button>(R.id.bt002).isEnabled }
        assertEquals(DoorController.CHART_SAMPLES, draw.points1.size)
        assertEquals(DoorController.CHART_SAMPLES, draw.points3.size)
        assertEquals(Point(0, 320), draw.points1[0])
        assertEquals(Point(800, 500 + 5 * 216), draw.points3.last())
        // Each 0xD6 reply with a leading 1 adds one event, and a leading 0 ends the read. A full
        // read therefore needs more READ_CHART requests than there are samples.
        assertTrue(codes().count { it == 0x0D } > DoorController.CHART_SAMPLES)
        assertTrue(codes().indexOf(0x28) < codes().indexOf(0x0D))
    }

    @Test
    fun leavingTheChartStopsItsPolling() {
        val activity = launch()
        open(activity, R.id.nav_007)
        page<Fragment>(activity, 10).requireView().findViewById<Button>(R.id.bt002).performClick()
        waitUntil { codes().count { it == 0x0D } >= 3 }
        open(activity, R.id.nav_000)
        // The first idle lets any request already in flight finish. The second must add no
        // READ_CHART at all, and leaving the page also clears the ready flag.
        idle(300)
        val polled = codes().count { it == 0x0D }
        idle(1000)
        assertEquals(polled, codes().count { it == 0x0D })
        assertFalse(AppState.isReady())
    }

    @Test
    fun submitRefreshesThenSendsByMode() {
        // deviceStatus[17] is the byte that status.mode reads in ProtocolTest. Mode 0 must lead to
        // SUBMIT_PRIMARY (0x26), and mode 20 below must lead to SUBMIT_SECONDARY (0x27).
        controller.deviceStatus[17] = 0
        val activity = launch()
        waitUntil { AppState.getCommandState().channelSettings.mode.toInt() == 0 }
        open(activity, R.id.nav_007)
        page<Fragment>(activity, 10).requireView().findViewById<Button>(R.id.bt001).performClick()
        sent(0x26)
        // Only 0x26 to 0x28 pass the filter here. REFRESH must come first, and each code must
        // appear once since launch.
        assertEquals(listOf(0x28, 0x26), codes().filter { it >= 0x26 })

        controller.deviceStatus[17] = 20
        // Visiting Monitor lets the new mode byte be read back, which the next wait confirms
        // before bt001 is pressed again.
        open(activity, R.id.nav_000)
        waitUntil { AppState.getCommandState().channelSettings.mode.toInt() == 20 }
        open(activity, R.id.nav_007)
        page<Fragment>(activity, 10).requireView().findViewById<Button>(R.id.bt001).performClick()
        sent(0x27)
    }

    @Test
    fun exportWritesAPicture() {
        val activity = launch()
        open(activity, R.id.nav_007)
        val chart = page<Fragment>(activity, 10).requireView()
        chart.findViewById<Button>(R.id.bt002).performClick()
        // The wait includes the DrawView's layout, so the export runs on a view that already has a
        // width.
        waitUntil { AppState.isReady() && chart.findViewById<DrawView>(R.id.drawView).width > 0 }
        chart.findViewById<Button>(R.id.bt003).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/png", request.intent.type)
        val file = File.createTempFile("chart", ".png")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        toasted("Chart saved to " + Uri.fromFile(file))
        // Bytes 1 to 3 of every PNG file are the ASCII letters "PNG" from its fixed signature.
        assertEquals("PNG", String(file.readBytes().copyOfRange(1, 4)))
    }
}
