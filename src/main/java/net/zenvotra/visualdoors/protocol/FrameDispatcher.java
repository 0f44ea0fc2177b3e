/*
 * Validates an incoming response frame and routes its payload, by response code, into the shared
 * command state held by AppState. A frame whose checksum byte does not match is dropped silently,
 * and an unrecognized code is ignored.
 */
package net.zenvotra.visualdoors.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.zenvotra.visualdoors.AppState;

public final class FrameDispatcher {
    public static final FrameDispatcher INSTANCE = new FrameDispatcher();

    private FrameDispatcher() {
    }

    /**
     * Mirrors CommandFrame: the checksum of bytes [0, length-3) must equal the byte at length-3. A
     * frame shorter than three bytes makes copyOfRange throw instead of returning false.
     */
    private final boolean isChecksumValid(byte[] buffer) {
        int i = buffer.length - 3;
        return AppState.checksum(Arrays.copyOfRange(buffer, 0, i)) == buffer[i];
    }

    // Byte 4 holds the response code; the payload starts at byte 7.
    public final void dispatch(byte[] buffer) {
        if (!isChecksumValid(buffer)) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        byte b = bb.get(4);
        if (b == -42) {
            // Signed compare: a byte 7 from 1 to 127 queues a Counters event and clears ready,
            // while 0 or any byte from 0x80 up sets ready.
            if (bb.get(7) > 0) {
                // Slice lengths match each parser's needs: 9, 72, 12, 29, 12, 20 and 8 bytes;
                // copyOfRange pads with zeros when the frame ends before the slice does.
                AppState.getCommandState().getEvents().add(new Counters(Arrays.copyOfRange(buffer, 7, 7 + 9)));
                AppState.setReady(false);
                System.out.println("resp << " + AppState.toHexString(buffer));
                return;
            }
            AppState.setReady(true);
            System.out.println("resp << " + AppState.toHexString(buffer));
        } else if (b == -64) {
            AppState.getCommandState().setAuxSettings(new StatusReport(Arrays.copyOfRange(buffer, 7, 7 + 72)));
        } else if (b == -62) {
            AppState.getCommandState().setReserved(bb.get(7));
        } else if (b == -57) {
            AppState.getCommandState().setLabel(new String(Arrays.copyOfRange(buffer, 7, 7 + 12), StandardCharsets.UTF_8));
        } else if (b == -55) {
            AppState.getCommandState().setChannelSettings(new DeviceStatus(Arrays.copyOfRange(buffer, 7, 7 + 29)));
        } else if (b == -48) {
            // The only multi-byte read through bb, so the little-endian order matters here: bytes
            // 01 00 00 00 give revision 1.
            AppState.getCommandState().setRevision(bb.getInt(7));
        } else if (b == -47) {
            AppState.getCommandState().setControlSettings(new DoorStatus(Arrays.copyOfRange(buffer, 7, 7 + 12)));
        } else if (b == -41) {
            AppState.getCommandState().setReopenSettings(new DeviceHeader(Arrays.copyOfRange(buffer, 7, 7 + 20)));
        } else if (b == -59) {
            AppState.getCommandState().setMotorSettings(new CounterPair(Arrays.copyOfRange(buffer, 7, 7 + 8)));
        }
    }
}
