package net.zenvotra.visualdoors.protocol;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.zenvotra.visualdoors.AppState;
import net.zenvotra.visualdoors.R;

/**
 * A 72-byte little-endian record of 18 ints: 5 alarm codes, 5 durations, 3 counts, 2 skipped
 * values, energy, run flag and uptime.
 */
public final class StatusReport {
    private final AlarmCode[] alarms = new AlarmCode[5];
    private final int[] durations;
    private int countA;
    private int countB;
    private int countC;

    private int energyUsed;
    private int runFlag;
    private int uptime;

    public final boolean isRunning() {
        return this.runFlag == 1;
    }

    public final String describeEnergy(Context context) {
        String string = context.getString(R.string.diag003);
        // A zero divisor shows 0 instead of throwing ArithmeticException. Division truncates, so
        // 1000 / 3 = 333.
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(this.energyUsed), Integer.valueOf(AppState.getCommandState().getMotorSettings().getSecond() == 0 ? 0 : this.energyUsed / AppState.getCommandState().getMotorSettings().getSecond())}, 2));
        return format;
    }

    public final String describeUptime(Context context) {
        String string = context.getString(R.string.diag004);
        // The value is split by 60: 135 gives 2 and 15.
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(this.uptime / 60), Integer.valueOf(this.uptime % 60)}, 2));
        return format;
    }

    public final String describeCounts(Context context) {
        StringBuilder sb = new StringBuilder();
        String string = context.getString(R.string.diag005);
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(this.countA)}, 1));
        sb.append(format);
        sb.append('\n');
        String string2 = context.getString(R.string.diag006);
        String format2 = String.format(string2, Arrays.copyOf(new Object[]{Integer.valueOf(this.countB)}, 1));
        sb.append(format2);
        sb.append('\n');
        String string3 = context.getString(R.string.diag007);
        String format3 = String.format(string3, Arrays.copyOf(new Object[]{Integer.valueOf(this.countC)}, 1));
        sb.append(format3);
        sb.append('\n');
        String sb2 = sb.toString();
        return sb2;
    }

    public final String describeAlarms(Context context) {
        StringBuilder sb = new StringBuilder();
        // Slots with code 0 are skipped, including codes fromCode mapped to NONE. The printed
        // index starts at 0.
        for (int i = 0; i <= 4; i++) {
            if (this.alarms[i].getCode() != 0) {
                String string = context.getString(R.string.diag002);
                String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(i), this.alarms[i].describe(context), Integer.valueOf(this.durations[i] / 60), Integer.valueOf(this.durations[i] % 60)}, 4));
                sb.append(format);
                sb.append('\n');
            }
        }
        String sb2 = sb.toString();
        return sb2;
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

    /**
     * values needs at least 72 bytes, else BufferUnderflowException.
     */
    public StatusReport(byte[] values) {
        for (int i = 0; i < 5; i++) {
            this.alarms[i] = AlarmCode.NONE;
        }
        this.durations = new int[5];
        ByteBuffer bb = ByteBuffer.wrap(values);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        AlarmCode.Companion companion = AlarmCode.Companion;
        // Only the low byte of each int is kept, so 150 becomes -106 (BAR).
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
