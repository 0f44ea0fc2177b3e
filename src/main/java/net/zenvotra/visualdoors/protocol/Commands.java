package net.zenvotra.visualdoors.protocol;

/**
 * Requests to the controller. A frame is the 7-byte header, with the command's code at byte 4,
 * the payload from byte 7, then the 3-byte footer whose first byte is the checksum slot that
 * CommandFrame fills. The controller answers in the same frame, with its reply code at byte 4.
 */
public enum Commands {
    // Reads: STATUS is answered with 0xC7, the next four with 0xC9, PAGE_QUERY with 0xD0, the two
    // after it with 0xC5, then 0xD1, 0xD7, 0xC0 and 0xD6 for READ_CHART.
    STATUS((byte) 0x01),
    STATUS_QUERY((byte) 0x02),
    POINTS_READ((byte) 0x03),
    QUERY((byte) 0x04),
    READ_DEVICE_SETTINGS((byte) 0x05),
    PAGE_QUERY((byte) 0x06),
    READ_CONFIG((byte) 0x07),
    READ_EXTENDED_SETTINGS((byte) 0x08),
    SWITCH_READ((byte) 0x09),
    READ_GENERAL_SETTINGS((byte) 0x0A),
    READ_REOPEN_SETTINGS((byte) 0x0B),
    READ_STATUS((byte) 0x0C),
    READ_CHART((byte) 0x0D),
    // Writes carry their block as payload; they and the actions are answered with 0xC2.
    POINTS_WRITE((byte) 0x10),
    SET_STATE((byte) 0x11),
    SAVE_PROFILE((byte) 0x12),
    WRITE_DEVICE_SETTINGS((byte) 0x13),
    WRITE_MOTOR_SETTINGS((byte) 0x14),
    WRITE_EXTENDED_SETTINGS((byte) 0x15),
    SWITCH_WRITE((byte) 0x16),
    WRITE_GENERAL_SETTINGS((byte) 0x17),
    WRITE_REOPEN_SETTINGS((byte) 0x18),
    BUTTON_1((byte) 0x20),
    BUTTON_2((byte) 0x21),
    BUTTON_3((byte) 0x22),
    BUTTON_4((byte) 0x23),
    START_DEFAULT((byte) 0x24),
    START_SELECTED((byte) 0x25),
    SUBMIT_PRIMARY((byte) 0x26),
    SUBMIT_SECONDARY((byte) 0x27),
    REFRESH((byte) 0x28);

    private final byte code;

    Commands(byte code) {
        this.code = code;
    }

    public final byte[] getHeader() {
        return new byte[]{0x02, 0x56, 0x44, 0x00, code, 0x00, 0x00};
    }

    public final byte[] getFooter() {
        return new byte[]{0x00, 0x0D, 0x0A};
    }
}
