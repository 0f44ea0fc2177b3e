/*
 * Tests each settings page against the controller's byte blocks. Profiles, Points and Outputs show
 * and write the 29-byte device status; Profiles sends it with SAVE_PROFILE and Outputs with
 * SET_STATE. Commands sends BUTTON_1 to BUTTON_4. Motor writes two little-endian ints, Door
 * switches writes its block with the mode zeroed when unticked, and Reopen writes ints at offsets
 * 4 and 12. Each test seeds a controller field before launch, waits until the page shows it, edits
 * widgets, presses Send and checks what the controller stored. ints() views a block as
 * little-endian ints.
 */
package net.zenvotra.visualdoors

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest : AppTestBase() {
    private fun ints(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()

    @Test
    fun profilesShowBlocksAndSendTheEditedOne() {
        // On the opening profile, seekbar0 shows status byte 0. seekbar4's 40 is a value the
        // controller already holds.
        controller.deviceStatus[0] = 12
        val activity = launch()
        open(activity, R.id.nav_001)
        val profiles = page<Fragment>(activity, 1)
        val opening = subPage<Fragment>(profiles, R.id.pager_m01, 0).requireView()
        waitUntil { shown(opening, R.id.seekbar0) == "12" }
        assertEquals("40", shown(opening, R.id.seekbar4))
        slide(opening, R.id.seekbar0, 15)
        send(activity)
        // sent strips the code byte, so index 0 of the payload is status byte 0.
        assertEquals(15, sent(0x12)[0].toInt())
        toasted("Sent")

        // On the closing profile, seekbar0 reads status byte 8 and seekbar4 writes byte 12.
        controller.deviceStatus[8] = 91
        profiles.requireView().findViewById<ViewPager>(R.id.pager_m01).currentItem = 1
        val closing = subPage<Fragment>(profiles, R.id.pager_m01, 1).requireView()
        waitUntil { shown(closing, R.id.seekbar0) == "91" }
        assertEquals("5", shown(closing, R.id.seekbar4))
        slide(closing, R.id.seekbar4, 9)
        // Clearing received makes sent wait for this send's SAVE_PROFILE rather than return the
        // first one.
        controller.received.clear()
        send(activity)
        val status = sent(0x12)
        assertEquals(9, status[12].toInt())
        // Byte 0 is still 15 after the second save, so saving the closing profile keeps the
        // opening profile's edit.
        assertEquals(15, controller.deviceStatus[0].toInt())
    }

    @Test
    fun pointsShowAndWriteBack() {
        // Points shows bytes 17, 18 and 19 as puntoA, puntoB and puntoC. 200.toByte() is -56 when
        // signed, yet the page must show "200", so the byte is read unsigned.
        controller.deviceStatus[17] = 21
        controller.deviceStatus[18] = 200.toByte()
        val activity = launch()
        open(activity, R.id.nav_002)
        val points = page<Fragment>(activity, 2).requireView()
        waitUntil { shown(points, R.id.puntoA) == "21" && shown(points, R.id.puntoB) == "200" }
        assertEquals("25", shown(points, R.id.velocitaV1))
        slide(points, R.id.puntoC, 66)
        send(activity)
        toasted("Sent")
        assertEquals(66, controller.deviceStatus[19].toInt())
        // Byte 18 must come back unchanged, as the signed -56 it was seeded with.
        assertEquals(200.toByte(), controller.deviceStatus[18])
    }

    @Test
    fun outputsShowAndWriteBack() {
        // 0b1101 sets outputs 0, 2 and 3. Ticking switch1 adds bit 1, giving 0b1111 in byte 24
        // both in the SET_STATE payload and in the stored status.
        controller.deviceStatus[24] = 0b1101
        val activity = launch()
        open(activity, R.id.nav_003)
        val outputs = page<Fragment>(activity, 3).requireView()
        val switches = listOf(R.id.switch0, R.id.switch1, R.id.switch2, R.id.switch3).map { outputs.findViewById<SwitchCompat>(it) }
        waitUntil { switches[0].isChecked && switches[2].isChecked && switches[3].isChecked }
        assertFalse(switches[1].isChecked)
        switches[1].performClick()
        send(activity)
        toasted("Sent")
        assertEquals(0b1111, sent(0x11)[24].toInt())
        assertEquals(0b1111, controller.deviceStatus[24].toInt())
    }

    @Test
    fun commandButtonsSendTheirOwnCommands() {
        val activity = launch()
        open(activity, R.id.nav_004)
        val buttons = page<Fragment>(activity, 4).requireView()
        for ((index, id) in listOf(R.id.bt001, R.id.bt002, R.id.bt003, R.id.bt004).withIndex()) {
            buttons.findViewById<Button>(id).performClick()
            // BUTTON_1 to BUTTON_4 are 0x20 to 0x23, so the loop index is added to 0x20. sent
            // waits for each command before the next click.
            sent(0x20 + index)
        }
        // Only the four button codes are at or above 0x20 here, and each must appear exactly once,
        // in click order.
        assertEquals(listOf(0x20, 0x21, 0x22, 0x23), controller.received.map { it[0].toInt() }.filter { it >= 0x20 })
    }

    @Test
    fun motorShowsAndWritesBack() {
        // The motor block is 8 bytes. The number picker shows the int at 0, and the resolution
        // field shows the int at 4.
        controller.motor = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(13).putInt(1300).array()
        val activity = launch()
        open(activity, R.id.nav_005)
        val motor = page<Fragment>(activity, 5).requireView()
        val picker = motor.findViewById<NumberPicker>(R.id.npMotore)
        val resolution = motor.findViewById<EditText>(R.id.etRisoluzione)
        waitUntil { picker.value == 13 && resolution.text.toString() == "1300" }
        picker.value = 7
        resolution.setText("900")
        send(activity)
        toasted("Sent")
        assertEquals(7, ints(controller.motor)[0])
        assertEquals(900, ints(controller.motor)[1])
    }

    @Test
    fun doorSwitchesShowAndUntickingZeroesTheMode() {
        // Byte 1 is the mode as DoorStatus reads it and is shown by puntoA. puntoB shows the int
        // timeout at offset 4, 600 here.
        controller.door[1] = 41
        val activity = launch()
        open(activity, R.id.nav_006)
        val door = page<Fragment>(activity, 6).requireView()
        val enabled = door.findViewById<CheckBox>(R.id.checkBox)
        waitUntil { enabled.isChecked && shown(door, R.id.puntoA) == "41" }
        assertEquals("600", shown(door, R.id.puntoB))
        assertTrue(door.findViewById<SwitchCompat>(R.id.switch1).isChecked)
        door.findViewById<SwitchCompat>(R.id.switch2).performClick()
        // Unticking sets puntoA to 0 and disables its slider. The block written back keeps byte 0
        // at 1, has mode 0 in byte 1, and has byte 2 at 1 after switch2's click.
        enabled.performClick()
        assertEquals("0", shown(door, R.id.puntoA))
        assertFalse(door.findViewById<android.view.View>(R.id.puntoA).findViewById<android.widget.SeekBar>(R.id.seekbar).isEnabled)
        send(activity)
        toasted("Sent")
        assertArrayEquals(byteArrayOf(1, 0, 1), controller.door.copyOfRange(0, 3))
    }

    @Test
    fun reopenShowsAndWritesBack() {
        // The reopen block follows DeviceHeader's layout in ProtocolTest. Byte 8 is the low byte
        // of the int at 8, shown by seek_spazioRiapertura. The switch stands for the int at 4, and
        // the wait slider for the int at 12.
        controller.reopen[8] = 31
        val activity = launch()
        open(activity, R.id.nav_010)
        val reopen = page<Fragment>(activity, 7).requireView()
        val enabled = reopen.findViewById<SwitchCompat>(R.id.switch_abilitaApertura)
        waitUntil { enabled.isChecked && shown(reopen, R.id.seek_spazioRiapertura) == "31" }
        assertEquals("7", shown(reopen, R.id.seek_reserved2))
        // The switch starts ticked, so this click unticks it and a 0 is written at offset 4.
        enabled.performClick()
        slide(reopen, R.id.seek_attesaRiapertura, 44)
        send(activity)
        toasted("Sent")
        val saved = ByteBuffer.wrap(controller.reopen).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(0, saved.getInt(4))
        assertEquals(44, saved.getInt(12))
    }
}
