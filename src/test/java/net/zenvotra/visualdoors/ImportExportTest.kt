/*
 * Tests the Import/Export page, pager index 9, opened with nav_008. Export reads four blocks, in
 * the order READ_EXTENDED_SETTINGS, READ_DEVICE_SETTINGS, READ_GENERAL_SETTINGS and
 * READ_REOPEN_SETTINGS. It then writes them to the picked file as key=value lines joined by CRLF.
 * Import asks for confirmation, then sends the four write commands in a fixed order. A declined,
 * malformed or interrupted run sends no write. pick reuses one launched activity for every call
 * within a test, and writes() keeps only the codes in the write range 0x10..0x18.
 */
package net.zenvotra.visualdoors

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ImportExportTest : AppTestBase() {
    private lateinit var activity: ActivityMain

    /** Presses a button of page 9 and answers the document request it makes with file. */
    private fun pick(button: Int, file: File) {
        // Only the first call launches the activity and opens the page. The second pick in
        // declinedOrMalformedImportSendsNothing goes straight to the button.
        if (!this::activity.isInitialized) {
            activity = launch()
            open(activity, R.id.nav_008)
            waitUntil { controller.last(0x0C) != null }
        }
        page<Fragment>(activity, 9).requireView().findViewById<Button>(button).performClick()
        // The picker can start only after the page's own requests are answered, so the test waits
        // for the request instead of taking it at once.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { true }
    }

    private fun writes() = controller.received.map { it[0].toInt() }.filter { it in 0x10..0x18 }

    @Test
    fun exportWritesTheFourBlocksReadFromTheController() {
        // The motor block holds two little-endian ints. The values 21 and 2048 must come out as
        // Mot=021 and Ris=2048.
        controller.motor = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(21).putInt(2048).array()
        controller.deviceStatus[16] = 33
        val file = File.createTempFile("settings", ".txt")
        pick(R.id.btexport, file)
        toasted("Settings exported")
        assertEquals(listOf(0x08, 0x05, 0x0A, 0x0B), controller.received.map { it[0].toInt() }.filter { it in setOf(0x05, 0x08, 0x0A, 0x0B) })
        val lines = file.readText().split("\r\n")
        // Every value is zero-padded to three digits, yet Ris keeps all four of 2048, so three is
        // a minimum width. Tmt, EnReop, WtReop, Alarm and A_a come from values the controller
        // already holds.
        for (line in listOf("A_a=010", "V_rif=033", "Alarm=004", "Mot=021", "Ris=2048", "Tmt=600", "EnReop=001", "WtReop=020")) {
            assertTrue(line, line in lines)
        }
    }

    @Test
    fun confirmedImportWritesTheFourBlocksInOrder() {
        val file = File.createTempFile("settings", ".txt")
        // The keys are out of block order and some are left out. Ris=0777 still parses to 777.
        file.writeText("Mot=009\r\nRis=0777\r\nTmt=450\r\nWtReop=012\r\nA_a=011\r\nV_rif=044\r\n")
        pick(R.id.btimport, file)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toasted("All settings written")
        // The write order stays general, extended, reopen, device, whatever order the keys have in
        // the file.
        assertEquals(listOf(0x17, 0x15, 0x18, 0x13), writes())
        val motor = ByteBuffer.wrap(controller.motor).order(ByteOrder.LITTLE_ENDIAN)
        // Each key lands at a set place. Mot and Ris are the ints at 0 and 4 of motor. Tmt is the
        // int at 4 of door, and WtReop the int at 12 of reopen. A_a and V_rif are status bytes 0
        // and 16.
        assertEquals(listOf(9, 777), listOf(motor.getInt(0), motor.getInt(4)))
        assertEquals(450, ByteBuffer.wrap(controller.door).order(ByteOrder.LITTLE_ENDIAN).getInt(4))
        assertEquals(12, ByteBuffer.wrap(controller.reopen).order(ByteOrder.LITTLE_ENDIAN).getInt(12))
        assertEquals(listOf<Byte>(11, 44), listOf(controller.deviceStatus[0], controller.deviceStatus[16]))
    }

    @Test
    fun declinedOrMalformedImportSendsNothing() {
        val file = File.createTempFile("settings", ".txt")
        file.writeText("Mot=009\r\n")
        pick(R.id.btimport, file)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        toasted("Settings not sent")

        // An empty value must produce a toast naming ArrayIndexOutOfBoundsException. assertSame
        // checks that no new confirmation dialog was opened.
        file.writeText("Mot=\r\n")
        pick(R.id.btimport, file)
        assertTrue(toast()!!.contains("ArrayIndexOutOfBoundsException"))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // Letting more commands arrive gives any stray write time to reach the controller before
        // the list is checked.
        waitUntil { controller.received.size > 8 }
        assertEquals(listOf<Int>(), writes())
    }

    @Test
    fun closingDuringTheExportReadsOpensNoPicker() {
        activity = launch()
        open(activity, R.id.nav_008)
        // Export is pressed while answers are held, so its reads are answered only after the
        // activity is destroyed. The last read, 0x0B, still arrives, but no picker may start.
        closeBeforeAnswering { page<Fragment>(activity, 9).requireView().findViewById<Button>(R.id.btexport).performClick() }
        waitUntil { controller.last(0x0B) != null }
        idle(500)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }
}
