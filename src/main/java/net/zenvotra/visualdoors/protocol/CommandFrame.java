/*
 * Builds an outgoing command as header, optional payload and footer from the Commands type, then
 * stamps a checksum into it; toBytes returns only the bytes written.
 */
package net.zenvotra.visualdoors.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.zenvotra.visualdoors.AppState;

public final class CommandFrame {
    private final ByteBuffer buffer;
    private final int length;

    public CommandFrame(Commands cmdType, byte[] payload) {
        // Header, payload and footer together longer than 40 bytes make put throw
        // BufferOverflowException.
        this.buffer = ByteBuffer.allocate(40);
        this.buffer.put(ByteBuffer.wrap(cmdType.getHeader()));
        if (payload != null) {
            this.buffer.put(ByteBuffer.wrap(payload));
        }
        this.buffer.put(ByteBuffer.wrap(cmdType.getFooter()));
        this.length = this.buffer.position();
        appendChecksum();
    }

    // The checksum covers everything before it and sits three bytes before the end of the frame.
    private final void appendChecksum() {
        int i = this.length - 3;
        // An absolute put leaves the position alone, so the checksum overwrites the byte already
        // at that index instead of lengthening the frame.
        this.buffer.put(i, AppState.checksum(Arrays.copyOfRange(this.buffer.array(), 0, i)));
    }

    public final byte[] toBytes() {
        return Arrays.copyOfRange(this.buffer.array(), 0, this.length);
    }
}
