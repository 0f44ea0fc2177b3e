/*
 * Unit tests, run without Robolectric, of the rules the wire format keeps: CommandFrame's layout
 * and checksum, and FrameDispatcher routing each reply code into AppState's command state while
 * dropping bad checksums. They also cover the two ConfigBlock layouts, the fixed-size records, the
 * settings file's key=value text, and the fallbacks for unknown codes. reply builds frames in the
 * controller's layout so they can go straight to the dispatcher. The command state is one shared
 * object, so each dispatch writes into the same fields later assertions read.
 */
package net.zenvotra.visualdoors.protocol

import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.Language
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/** The frame, record and settings-file rules that every screen rests on. */
class ProtocolTest {
    /**
     * bytes(1..8) holds 1 to 8, so each value tells which offset it came from.
     */
    private fun bytes(range: IntRange) = ByteArray(range.count()) { (range.first + it).toByte() }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** A reply as the controller sends it: code at byte 4, payload from byte 7, checksum at length - 3. */
    private fun reply(code: Int, payload: ByteArray): ByteArray {
        // The 10 extra bytes are the 7-byte header and the 3-byte footer. Every byte other than
        // the code, the payload and the checksum stays 0.
        val frame = ByteArray(payload.size + 10)
        frame[4] = code.toByte()
        payload.copyInto(frame, 7)
        frame[frame.size - 3] = AppState.checksum(frame.copyOfRange(0, frame.size - 3))
        return frame
    }

    @Test
    fun commandFrameCarriesCodePayloadAndChecksum() {
        val frame = CommandFrame(Commands.WRITE_MOTOR_SETTINGS, bytes(1..8)).toBytes()
        // 8 payload bytes plus 7 plus 3 gives 18. A 29-byte SAVE_PROFILE payload gives 39.
        assertEquals(18, frame.size)
        assertEquals(Commands.WRITE_MOTOR_SETTINGS.header[4], frame[4])
        assertArrayEquals(bytes(1..8), frame.copyOfRange(7, 15))
        // The checksum sums the signed bytes before it as an Int, flips every bit, and keeps the
        // low 8 bits. For example, a sum of 212 inverts to -213, which becomes the byte 43.
        assertEquals((frame.copyOfRange(0, 15).sum().inv()).toByte(), frame[15])
        assertEquals(39, CommandFrame(Commands.SAVE_PROFILE, ByteArray(29)).toBytes().size)
        // Every command's code byte must be distinct, so no two commands can share a reply route
        // by accident.
        assertEquals(Commands.values().size, Commands.values().map { it.header[4] }.distinct().size)
    }

    @Test
    fun dispatcherDropsBadChecksumsAndRoutesEachReply() {
        val state = AppState.getCommandState()
        val bad = reply(0xC7, "Broken-name!".toByteArray())
        // Raising the checksum slot by one makes the dispatcher drop the frame, so label does not
        // take the broken name.
        bad[bad.size - 3]++
        FrameDispatcher.INSTANCE.dispatch(bad)
        assertFalse(state.label == "Broken-name!")
        FrameDispatcher.INSTANCE.dispatch(reply(0xC7, "Front-door-1".toByteArray()))
        assertEquals("Front-door-1", state.label)

        // A 0xC9 reply fills channelSettings as a DeviceStatus. stateByte is offset 26, which
        // holds 27 here.
        FrameDispatcher.INSTANCE.dispatch(reply(0xC9, bytes(1..29)))
        assertEquals(27, state.channelSettings.stateByte.toInt())
        // A 0xD0 reply carries revision as one little-endian int.
        FrameDispatcher.INSTANCE.dispatch(reply(0xD0, le(4).putInt(77000).array()))
        assertEquals(77000, state.revision)
        FrameDispatcher.INSTANCE.dispatch(reply(0xC5, le(8).putInt(3).putInt(900).array()))
        assertEquals(900, state.motorSettings.second)
        // In a 0xD1 reply, four bytes come first, so timeout is the int at offset 4.
        FrameDispatcher.INSTANCE.dispatch(reply(0xD1, le(12).put(1).put(2).put(1).put(3).putInt(250).putInt(4).array()))
        assertEquals(250, state.controlSettings.timeout)
        // A 0xD7 reply uses DeviceHeader's layout, two shorts then four ints, so size is the int
        // at offset 12, which is 5.
        FrameDispatcher.INSTANCE.dispatch(reply(0xD7, le(20).putShort(1).putShort(2).putInt(3).putInt(4).putInt(5).putInt(6).array()))
        assertEquals(5, state.reopenSettings.size)
        // A 0xC0 reply is a 72-byte StatusReport, and 1 at offset 64 means running.
        FrameDispatcher.INSTANCE.dispatch(reply(0xC0, le(72).putInt(64, 1).array()))
        assertTrue(state.auxSettings.isRunning)

        (state.events as MutableList).clear()
        // A 0xD6 reply with a leading 1 adds one event read as Counters. After the flag come four
        // shorts in ByteBuffer's default big-endian order, 0x0005 to 0x0008. The read is not yet
        // ready.
        FrameDispatcher.INSTANCE.dispatch(reply(0xD6, byteArrayOf(1, 0, 5, 0, 6, 0, 7, 0, 8)))
        assertEquals(listOf(5, 6, 7, 8), state.events.map { listOf(it.first, it.second, it.third, it.fourth) }.single().map { it.toInt() })
        assertFalse(AppState.isReady())
        // A leading 0 ends the read, sets ready and adds no event.
        FrameDispatcher.INSTANCE.dispatch(reply(0xD6, byteArrayOf(0)))
        assertTrue(AppState.isReady())
        assertEquals(1, state.events.size)
    }

    @Test
    fun configBlocksReadTheirTwoLayouts() {
        // Layout A is 8 bytes and has no fifth field, which reads 0. Layout C is 9 bytes with its
        // first four fields in reverse byte order. Both must turn back into the exact bytes they
        // were built from.
        val a = ConfigBlock("A", bytes(1..8))
        assertEquals(listOf(1, 2, 3, 4, 0, 5, 6, 7, 8), listOf(a.first, a.second, a.third, a.fourth, a.fifth, a.sixth, a.seventh, a.eighth, a.ninthA))
        assertArrayEquals(bytes(1..8), a.toBytes())
        val c = ConfigBlock("C", bytes(1..9))
        assertEquals(listOf(4, 3, 2, 1, 5, 6, 7, 8, 9), listOf(c.first, c.second, c.third, c.fourth, c.fifth, c.sixth, c.seventh, c.eighth, c.ninthC))
        assertArrayEquals(bytes(1..9), c.toBytes())
    }

    @Test
    fun recordsReadTheControllersBytes() {
        // In this DeviceStatus, blockC's fourth field is offset 8, mode is 17, limitCode 23,
        // stateByte 26, extra 27 and trailer 28. The output flags are byte 24, holding 25
        // (0b11001, bit 0 set). The input flags are byte 25, holding 26 (0b11010, bit 1 set and
        // bit 0 clear).
        val status = DeviceStatus(bytes(1..29))
        assertEquals(listOf(1, 9, 18, 24, 27, 28, 29), listOf(status.blockA.first, status.blockC.fourth, status.mode.toInt(),
            status.limitCode.toInt(), status.stateByte.toInt(), status.extra.toInt(), status.trailer.toInt()))
        assertTrue(status.outputFlags.isBitSet(0) && status.inputFlags.isBitSet(1) && !status.inputFlags.isBitSet(0))
        assertArrayEquals(bytes(1..29), status.toBytes())

        // DoorStatus is 12 bytes: byte 0 open, byte 1 mode, byte 2 locked, byte 3 flags, then the
        // timeout and count ints. Flags byte 2 must give isFlagHigh and not isFlagLow.
        val doorBytes = le(12).put(1).put(40).put(0).put(2).putInt(600).putInt(9).array()
        val door = DoorStatus(doorBytes)
        assertTrue(door.isOpen && !door.isLocked && door.flags.isFlagHigh && !door.flags.isFlagLow)
        assertEquals(listOf(40, 600, 9), listOf(door.mode.toInt(), door.timeout, door.count))
        assertArrayEquals(doorBytes, door.toBytes())

        val headerBytes = le(20).putShort(5).putShort(7).putInt(1).putInt(30).putInt(20).putInt(15).array()
        val header = DeviceHeader(headerBytes)
        assertEquals(listOf(5, 7, 1, 30, 20, 15), listOf(header.kind.toInt(), header.revision.toInt(), header.start, header.end, header.size, header.checksum))
        assertArrayEquals(headerBytes, header.toBytes())

        // CounterPair is two little-endian ints. Counters, by contrast, is a flag byte and four
        // big-endian shorts, and -2 stays negative.
        val pair = CounterPair(le(8).putInt(12).putInt(1200).array())
        assertEquals(listOf(12, 1200), listOf(pair.first, pair.second))

        val counters = Counters(ByteBuffer.allocate(9).put(1).putShort(300).putShort(-2).putShort(3).putShort(4).array())
        assertEquals(listOf(300, -2, 3, 4), listOf(counters.first, counters.second, counters.third, counters.fourth).map { it.toInt() })

        // Only 1 at offset 64 reads as running, so 2 must not.
        assertFalse(StatusReport(le(72).putInt(64, 2).array()).isRunning)
    }

    @Test
    fun settingsFileReadsBackWhatItWrote() {
        val settings = DeviceSettings()
        settings.loadValues(mapOf("A_a" to 11, "V_rif" to 44, "Opt_fl" to 5, "Mot" to 7, "Ris" to 1234, "Pres" to 1,
            "Buz" to 2, "Tmt" to 450, "FCP On" to 15, "Res2" to 3))
        // toBytes writes one "key=value" line per setting, ending in CRLF, with values zero-padded
        // to at least three digits: 11 becomes 011 and 1234 stays 1234.
        val file = String(settings.toBytes())
        assertTrue(file.startsWith("A_a=011\r\n"))
        // Cp max was never loaded but still appears as 000, and V_rif ends up as byte 8 of
        // channelSettings' blockC.
        assertTrue(file.contains("V_rif=044\r\nCp max=000\r\n") && file.contains("Ris=1234\r\n"))
        assertEquals(44, settings.channelSettings.blockC.toBytes()[8].toInt())
        val default = Locale.getDefault()
        // The text must not depend on the default locale. The finally block restores the JVM
        // default so later tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar"))
        try {
            assertEquals(file, String(settings.toBytes()))
        } finally {
            Locale.setDefault(default)
        }

        // The written text is parsed back into a map and loaded into a fresh DeviceSettings, which
        // must produce identical text.
        val values = file.split("\r\n").filter { it.isNotEmpty() }.associate { it.split("=").let { (k, v) -> k to v.toInt() } }
        val read = DeviceSettings()
        read.loadValues(values)
        assertEquals(file, String(read.toBytes()))
        assertTrue(read.controlSettings.isOpen)
    }

    @Test
    fun unknownCodesFallBack() {
        // Kotlin reads AlarmCode.Companion as the nested class, so the field is fetched by name.
        val alarms = AlarmCode::class.java.getField("Companion").get(null) as AlarmCode.Companion
        // fromCode takes a Byte. 3 has no entry and falls back to NONE, while 150.toByte(), which
        // is -106 when signed, must map to BAR.
        assertEquals(AlarmCode.NONE, alarms.fromCode(3))
        assertEquals(AlarmCode.BAR, alarms.fromCode(150.toByte()))
        assertEquals(Language.deu, Language.lookup.findByCode("de"))
        // Unlike fromCode, findByCode has no fallback and throws NoSuchElementException for an
        // unknown code.
        try {
            Language.lookup.findByCode("xx")
            throw AssertionError("no exception")
        } catch (expected: NoSuchElementException) {
        }
    }
}
