/*
 * Reads four 16-bit counters from the nine-byte response slice that FrameDispatcher queues as an
 * event.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;

public final class Counters implements Serializable {
    private short fourth;
    private short first;
    private short third;
    private short second;

    public final short getFourth() {
        return this.fourth;
    }

    public final short getFirst() {
        return this.first;
    }

    public final short getThird() {
        return this.third;
    }

    public final short getSecond() {
        return this.second;
    }

    public Counters() {
        short s = (short) 0;
        this.first = s;
        this.second = s;
        this.third = s;
        this.fourth = s;
    }

    public Counters(byte[] values) {
        // The buffer keeps ByteBuffer's default big-endian order, so bytes 0x01 0x02 read as 258;
        // a slice shorter than nine bytes throws BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(values);
        // Skip the leading status byte.
        bb.get();
        this.first = bb.getShort();
        this.second = bb.getShort();
        this.third = bb.getShort();
        this.fourth = bb.getShort();
    }
}
