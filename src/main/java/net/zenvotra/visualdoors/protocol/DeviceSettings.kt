/*
 * Holds a device's settings in several nested setting objects and moves them between two flat
 * forms. loadValues reads a map of named integers into those objects. toBytes writes the same
 * names back as CRLF-terminated "name=value" text lines, in a fixed order, encoded as UTF-8. Both
 * methods act on the objects the fields point to at call time, and loadValues changes them in
 * place. If toBytes runs before loadValues, it reports whatever those objects were built with.
 */
package net.zenvotra.visualdoors.protocol

import java.io.Serializable
import java.util.Locale

/**
 * Java serialization of an instance also writes every object its fields reach, so the nested
 * setting types must be serializable as well.
 */
class DeviceSettings : Serializable {
    var label = ""
    var channelSettings: DeviceStatus = DeviceStatus()
    var auxSettings: StatusReport = StatusReport()
    var motorSettings: CounterPair = CounterPair()
    var controlSettings: DoorStatus = DoorStatus()
    /**
     * Typed as a read-only List, so callers cannot add to it through this property without a cast.
     */
    val events: List<Counters> = ArrayList()
    var reopenSettings: DeviceHeader = DeviceHeader()
    var revision = 0

    /**
     * Copies each named value into its field with a matching setter. A missing key falls back to
     * 0, or to false for the two boolean settings. The order of the setter calls doesn't matter,
     * since each one writes a separate field.
     */
    fun loadValues(values: Map<String, Int>) {
        // toByte keeps only the low 8 bits, so 300 is stored as 44, and values above 127 wrap to
        // negative.
        channelSettings.blockA.setFirst((values["A_a"] ?: 0).toByte())
        channelSettings.blockA.setSecond((values["B_a"] ?: 0).toByte())
        channelSettings.blockA.setThird((values["C_a"] ?: 0).toByte())
        channelSettings.blockA.setFourth((values["D_a"] ?: 0).toByte())
        channelSettings.blockA.setSixth((values["V1_a"] ?: 0).toByte())
        channelSettings.blockA.setSeventh((values["VH_a"] ?: 0).toByte())
        channelSettings.blockA.setEighth((values["V2_a"] ?: 0).toByte())
        channelSettings.blockA.setNinthA((values["V_app"] ?: 0).toByte())
        channelSettings.blockC.setFourth((values["D_c"] ?: 0).toByte())
        channelSettings.blockC.setThird((values["C_c"] ?: 0).toByte())
        channelSettings.blockC.setSecond((values["B_c"] ?: 0).toByte())
        channelSettings.blockC.setFirst((values["A_c"] ?: 0).toByte())
        channelSettings.blockC.setFifth((values["Z_c"] ?: 0).toByte())
        channelSettings.blockC.setSixth((values["V1_c"] ?: 0).toByte())
        channelSettings.blockC.setSeventh((values["VH_c"] ?: 0).toByte())
        channelSettings.blockC.setEighth((values["V2_c"] ?: 0).toByte())
        channelSettings.blockC.setNinthC((values["V_rif"] ?: 0).toByte())
        // Keys must match exactly, including the spaces and dots in names such as "Cp max" and
        // "St.ap".
        channelSettings.setMode((values["Cp max"] ?: 0).toByte())
        channelSettings.setLevel((values["Cp FC"] ?: 0).toByte())
        channelSettings.setPhase((values["St.ap"] ?: 0).toByte())
        channelSettings.setTempCode((values["St.ch"] ?: 0).toByte())
        channelSettings.setSensorA((values["Sic.ch"] ?: 0).toByte())
        channelSettings.setSensorB((values["Sic.ap"] ?: 0).toByte())
        channelSettings.setLimitCode((values["Lang"] ?: 0).toByte())
        // The two flag bytes are wrapped in ByteFlags and ByteFlagsView objects. toBytes turns
        // them back into bytes with toByte.
        channelSettings.setOutputFlags(ByteFlags((values["Opt_fl"] ?: 0).toByte()))
        channelSettings.setInputFlags(ByteFlagsView((values["Input"] ?: 0).toByte()))
        channelSettings.setStateByte((values["Stato"] ?: 0).toByte())
        channelSettings.setExtra((values["Alarm"] ?: 0).toByte())
        // Motor and control counts are passed as Int without narrowing, so their full range is
        // kept.
        motorSettings.setFirst(values["Mot"] ?: 0)
        motorSettings.setSecond(values["Ris"] ?: 0)
        // Only a value of exactly 1 sets the flag. A missing key, 0 or 2 all leave it false.
        controlSettings.setOpen(values["Pres"] == 1)
        controlSettings.setMode((values["AntiV"] ?: 0).toByte())
        controlSettings.setLocked(values["Check"] == 1)
        controlSettings.setFlags(InputFlags((values["Buz"] ?: 0).toByte()))
        controlSettings.setTimeout(values["Tmt"] ?: 0)
        controlSettings.setCount(values["res2"] ?: 0)
        reopenSettings.setStart(values["EnReop"] ?: 0)
        reopenSettings.setEnd(values["SpReop"] ?: 0)
        reopenSettings.setSize(values["WtReop"] ?: 0)
        reopenSettings.setChecksum(values["FCP On"] ?: 0)
        // toShort keeps the low 16 bits, so 70000 becomes 4464.
        reopenSettings.setKind(((values["Res1"] ?: 0).toShort()))
        reopenSettings.setRevision(((values["Res2"] ?: 0).toShort()))

    }

    /**
     * Emits one line per setting in the order shown. Every line uses the same "name=%03d\r\n"
     * pattern, so a reader can split on CRLF and then on the first '='.
     */
    fun toBytes(): ByteArray {
        val builder = StringBuilder()
        // Formatter takes its digit characters from this locale, so the root locale keeps them
        // ASCII whatever the device's language.
        val locale = Locale.ROOT
        // %03d pads to at least three digits: 7 becomes "007" and -5 becomes "-05", while 1234
        // stays "1234" because the width is a minimum.
        builder.append(String.format(locale, "A_a=%03d\r\n", channelSettings.blockA.getFirst()))
        builder.append(String.format(locale, "B_a=%03d\r\n", channelSettings.blockA.getSecond()))
        builder.append(String.format(locale, "C_a=%03d\r\n", channelSettings.blockA.getThird()))
        builder.append(String.format(locale, "D_a=%03d\r\n", channelSettings.blockA.getFourth()))
        builder.append(String.format(locale, "V1_a=%03d\r\n", channelSettings.blockA.getSixth()))
        builder.append(String.format(locale, "VH_a=%03d\r\n", channelSettings.blockA.getSeventh()))
        builder.append(String.format(locale, "V2_a=%03d\r\n", channelSettings.blockA.getEighth()))
        builder.append(String.format(locale, "V_app=%03d\r\n", channelSettings.blockA.getNinthA()))
        builder.append(String.format(locale, "D_c=%03d\r\n", channelSettings.blockC.getFourth()))
        builder.append(String.format(locale, "C_c=%03d\r\n", channelSettings.blockC.getThird()))
        builder.append(String.format(locale, "B_c=%03d\r\n", channelSettings.blockC.getSecond()))
        builder.append(String.format(locale, "A_c=%03d\r\n", channelSettings.blockC.getFirst()))
        builder.append(String.format(locale, "Z_c=%03d\r\n", channelSettings.blockC.getFifth()))
        builder.append(String.format(locale, "V1_c=%03d\r\n", channelSettings.blockC.getSixth()))
        builder.append(String.format(locale, "VH_c=%03d\r\n", channelSettings.blockC.getSeventh()))
        builder.append(String.format(locale, "V2_c=%03d\r\n", channelSettings.blockC.getEighth()))
        builder.append(String.format(locale, "V_rif=%03d\r\n", channelSettings.blockC.getNinthC()))
        builder.append(String.format(locale, "Cp max=%03d\r\n", channelSettings.getMode()))
        builder.append(String.format(locale, "Cp FC=%03d\r\n", channelSettings.getLevel()))
        builder.append(String.format(locale, "St.ap=%03d\r\n", channelSettings.getPhase()))
        builder.append(String.format(locale, "St.ch=%03d\r\n", channelSettings.getTempCode()))
        builder.append(String.format(locale, "Sic.ch=%03d\r\n", channelSettings.getSensorA()))
        builder.append(String.format(locale, "Sic.ap=%03d\r\n", channelSettings.getSensorB()))
        builder.append(String.format(locale, "Lang=%03d\r\n", channelSettings.getLimitCode()))
        builder.append(String.format(locale, "Opt_fl=%03d\r\n", channelSettings.getOutputFlags().toByte()))
        builder.append(String.format(locale, "Input=%03d\r\n", channelSettings.getInputFlags().toByte()))
        builder.append(String.format(locale, "Stato=%03d\r\n", channelSettings.getStateByte()))
        builder.append(String.format(locale, "Alarm=%03d\r\n", channelSettings.getExtra()))
        // "Res" comes from getTrailer, which loadValues never sets, so it carries whatever value
        // channelSettings already holds.
        builder.append(String.format(locale, "Res=%03d\r\n", channelSettings.getTrailer()))
        builder.append(String.format(locale, "Mot=%03d\r\n", motorSettings.getFirst()))
        builder.append(String.format(locale, "Ris=%03d\r\n", motorSettings.getSecond()))
        // Booleans are written as 1 or 0, the same values loadValues tests for with == 1.
        builder.append(String.format(locale, "Pres=%03d\r\n", if (controlSettings.isOpen()) 1 else 0))
        builder.append(String.format(locale, "AntiV=%03d\r\n", controlSettings.getMode()))
        builder.append(String.format(locale, "Check=%03d\r\n", if (controlSettings.isLocked()) 1 else 0))
        builder.append(String.format(locale, "Buz=%03d\r\n", controlSettings.getFlags().toByte()))
        builder.append(String.format(locale, "Tmt=%03d\r\n", controlSettings.getTimeout()))
        builder.append(String.format(locale, "res2=%03d\r\n", controlSettings.getCount()))
        builder.append(String.format(locale, "EnReop=%03d\r\n", reopenSettings.getStart()))
        builder.append(String.format(locale, "SpReop=%03d\r\n", reopenSettings.getEnd()))
        builder.append(String.format(locale, "WtReop=%03d\r\n", reopenSettings.getSize()))
        builder.append(String.format(locale, "FCP On=%03d\r\n", reopenSettings.getChecksum()))
        builder.append(String.format(locale, "Res1=%03d\r\n", reopenSettings.getKind()))
        builder.append(String.format(locale, "Res2=%03d\r\n", reopenSettings.getRevision()))
        // Key names and root-locale digits are all ASCII, so the UTF-8 byte count equals the
        // character count.
        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    // The value is accepted but not stored.
    fun setReserved(value: Byte) {}

}
