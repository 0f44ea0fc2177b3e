/*
 * Decodes the 72-byte diagnostic payload of eighteen little-endian ints and formats its parts as
 * localized text. FrameDispatcher builds it from a response, and the describe methods are called
 * afterwards with a Context to fetch the strings.
 */
package net.zenvotra.visualdoors.protocol;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.zenvotra.visualdoors.AppState;
import net.zenvotra.visualdoors.R;

public final class StatusReport {
    /**
     * alarms[i] pairs with durations[i]; both hold five entries in every instance.
     */
    private final AlarmCode[] alarms = new AlarmCode[5];
    private final int[] durations;
    private int countA;
    private int countB;
    private int countC;

    private int energyUsed;
    private int runFlag;
    private int uptime;

    public final boolean isRunning() {
        // Only a run flag of exactly 1 counts as running.
        return this.runFlag == 1;
    }

    public final String describeEnergy(Context context) {
        String string = context.getString(R.string.diag003);
        // Divides by the second field of the current motor settings and yields 0 when that is 0;
        // integer division, so 250 and 60 give 4.
        return String.format(string, this.energyUsed, AppState.getCommandState().getMotorSettings().getSecond() == 0 ? 0 : this.energyUsed / AppState.getCommandState().getMotorSettings().getSecond());
    }

    public final String describeUptime(Context context) {
        String string = context.getString(R.string.diag004);
        // An uptime of 125 is passed as 2 and 5.
        return String.format(string, this.uptime / 60, this.uptime % 60);
    }

    public final String describeCounts(Context context) {
        StringBuilder sb = new StringBuilder();
        String string = context.getString(R.string.diag005);
        sb.append(String.format(string, this.countA));
        sb.append('\n');
        String string2 = context.getString(R.string.diag006);
        sb.append(String.format(string2, this.countB));
        sb.append('\n');
        String string3 = context.getString(R.string.diag007);
        sb.append(String.format(string3, this.countC));
        sb.append('\n');
        return sb.toString();
    }

    public final String describeAlarms(Context context) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= 4; i++) {
            // Only slots with a nonzero code are listed, each with its slot index i and its
            // duration split the same way as uptime.
            if (this.alarms[i].getCode() != 0) {
                String string = context.getString(R.string.diag002);
                sb.append(String.format(string, i, this.alarms[i].describe(context), this.durations[i] / 60, this.durations[i] % 60));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public StatusReport() {
        for (int i = 0; i < 5; i++) {
            this.alarms[i] = AlarmCode.NONE;
        }
        this.durations = new int[5];
        this.countA = 0;
        this.countB = 0;
        this.countC = 0;
        this.energyUsed = 0;
        this.runFlag = 0;
        this.uptime = 0;
    }

    public StatusReport(byte[] values) {
        for (int i = 0; i < 5; i++) {
            this.alarms[i] = AlarmCode.NONE;
        }
        this.durations = new int[5];
        // Needs 72 bytes: five alarm ints, five durations, three counts, two skipped ints, then
        // energy, run flag and uptime.
        ByteBuffer bb = ByteBuffer.wrap(values);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        AlarmCode.Companion companion = AlarmCode.Companion;
        // Each alarm int is narrowed to its low byte before lookup, so 150 becomes -106 (BAR) and
        // 256 becomes 0 (NONE).
        this.alarms[0] = companion.fromCode((byte) bb.getInt());
        this.alarms[1] = companion.fromCode((byte) bb.getInt());
        this.alarms[2] = companion.fromCode((byte) bb.getInt());
        this.alarms[3] = companion.fromCode((byte) bb.getInt());
        this.alarms[4] = companion.fromCode((byte) bb.getInt());
        this.durations[0] = bb.getInt();
        this.durations[1] = bb.getInt();
        this.durations[2] = bb.getInt();
        this.durations[3] = bb.getInt();
        this.durations[4] = bb.getInt();
        this.countA = bb.getInt();
        this.countB = bb.getInt();
        this.countC = bb.getInt();
        // Two unused values.
        bb.getInt();
        bb.getInt();
        this.energyUsed = bb.getInt();
        this.runFlag = bb.getInt();
        this.uptime = bb.getInt();
    }
}
