/*
 * Names the alarm codes the device reports as single bytes and turns each into localized text.
 * StatusReport narrows each alarm word to a byte, looks it up through Companion.fromCode, and
 * later calls describe to build its alarm lines.
 */
package net.zenvotra.visualdoors.protocol;

import android.content.Context;

import net.zenvotra.visualdoors.R;

public enum AlarmCode {
    NONE((byte) 0),
    IXT((byte) 1),
    ENC_KO((byte) 2),
    OVER_CURR((byte) 4),
    ENC_INC((byte) 8),
    OVER_TEMP((byte) 16),
    NUM_ERR((byte) 32),
    EMG((byte) 64),
    UND_VOLT((byte) 128),
    /**
     * Codes are signed bytes: BAR and BATT are 150 and 151 read unsigned, and UND_VOLT's (byte)
     * 128 is stored as -128, which is the value describe compares against.
     */
    BAR((byte) -106),
    BATT((byte) -105);

    private final byte code;

    public static final Companion Companion = new Companion();

    public final byte getCode() {
        return this.code;
    }

    public static final class Companion {
        private Companion() {
        }

        // Unknown codes map to NONE.
        public final AlarmCode fromCode(byte b) {
            // Linear scan that stops at the first constant whose code equals b; the codes are
            // distinct, so at most one can match. A zero byte also yields NONE, but through a
            // match rather than the fallback.
            AlarmCode alarmCode;
            AlarmCode[] values = AlarmCode.values();
            int length = values.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    alarmCode = null;
                    break;
                }
                alarmCode = values[i];
                if (alarmCode.getCode() == b) {
                    break;
                }
                i++;
            }
            return alarmCode != null ? alarmCode : AlarmCode.NONE;
        }
    }

    /**
     * Picks the string resource by comparing the raw code, so each constant reaches its own
     * branch; the resource name carries the unsigned value, e.g. code -128 uses al128.
     */
    public final String describe(Context context) {
        byte b = this.code;
        if (b == 0) {
            return context.getString(R.string.al000);
        }
        if (b == 1) {
            return context.getString(R.string.al001);
        }
        if (b == 2) {
            return context.getString(R.string.al002);
        }
        if (b == 4) {
            return context.getString(R.string.al004);
        }
        if (b == 8) {
            return context.getString(R.string.al008);
        }
        if (b == 16) {
            return context.getString(R.string.al016);
        }
        if (b == 32) {
            return context.getString(R.string.al032);
        }
        if (b == 64) {
            return context.getString(R.string.al064);
        }
        if (b == -128) {
            return context.getString(R.string.al128);
        }
        if (b == -106) {
            return context.getString(R.string.al150);
        }
        return b == -105 ? context.getString(R.string.al151) : "unknown alarm";
    }

    private AlarmCode(byte b) {
        this.code = b;
    }
}
