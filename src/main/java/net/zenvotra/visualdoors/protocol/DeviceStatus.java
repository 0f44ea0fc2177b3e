/*
 * Holds a 29-byte record that FrameDispatcher parses from a response payload, and serializes the
 * same record back to 29 bytes. The record is an eight-byte "A" ConfigBlock, a nine-byte "C"
 * ConfigBlock, then twelve single bytes, two of them flag bytes held as ByteFlags and
 * ByteFlagsView. The parsing constructor and toBytes walk the fields in the same order, so parsing
 * then serializing returns the input bytes.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;

public final class DeviceStatus implements Serializable {
    private byte extra;
    private byte level;
    private byte mode;
    private byte sensorB;
    private byte sensorA;
    private byte phase;
    private byte tempCode;
    /**
     * inputFlags has no bit setter while outputFlags does; the getters hand out the live objects,
     * so setBit on getOutputFlags() changes what toBytes writes.
     */
    private ByteFlagsView inputFlags;
    private byte limitCode;
    private ByteFlags outputFlags;
    private ConfigBlock blockA;
    private ConfigBlock blockC;
    private byte trailer;
    private byte stateByte;

    public final void setStateByte(byte b) {
        this.stateByte = b;
    }

    public final byte[] toBytes() {
        // Sized for exactly 8 + 9 + 12 bytes, so blockA must be an "A"-type block and blockC a
        // non-"A" one; a nine-byte blockA would overflow the buffer.
        ByteBuffer allocate = ByteBuffer.allocate(29);
        allocate.put(this.blockA.toBytes());
        allocate.put(this.blockC.toBytes());
        allocate.put(this.mode);
        allocate.put(this.level);
        allocate.put(this.phase);
        allocate.put(this.tempCode);
        allocate.put(this.sensorA);
        allocate.put(this.sensorB);
        allocate.put(this.limitCode);
        allocate.put(this.outputFlags.toByte());
        allocate.put(this.inputFlags.toByte());
        allocate.put(this.stateByte);
        allocate.put(this.extra);
        allocate.put(this.trailer);
        return allocate.array();
    }

    public final byte getExtra() {
        return this.extra;
    }

    public final byte getLevel() {
        return this.level;
    }

    public final byte getMode() {
        return this.mode;
    }

    public final byte getSensorB() {
        return this.sensorB;
    }

    public final byte getSensorA() {
        return this.sensorA;
    }

    public final byte getPhase() {
        return this.phase;
    }

    public final byte getTempCode() {
        return this.tempCode;
    }

    public final ByteFlagsView getInputFlags() {
        return this.inputFlags;
    }

    public final byte getLimitCode() {
        return this.limitCode;
    }

    public final ByteFlags getOutputFlags() {
        return this.outputFlags;
    }

    public final ConfigBlock getBlockA() {
        return this.blockA;
    }

    public final ConfigBlock getBlockC() {
        return this.blockC;
    }

    public final byte getTrailer() {
        return this.trailer;
    }

    public final byte getStateByte() {
        return this.stateByte;
    }

    public final void setExtra(byte b) {
        this.extra = b;
    }

    public final void setLevel(byte b) {
        this.level = b;
    }

    public final void setMode(byte b) {
        this.mode = b;
    }

    public final void setSensorB(byte b) {
        this.sensorB = b;
    }

    public final void setSensorA(byte b) {
        this.sensorA = b;
    }

    public final void setPhase(byte b) {
        this.phase = b;
    }

    public final void setTempCode(byte b) {
        this.tempCode = b;
    }

    public final void setInputFlags(ByteFlagsView byteFlagsView) {
        this.inputFlags = byteFlagsView;
    }

    public final void setLimitCode(byte b) {
        this.limitCode = b;
    }

    public final void setOutputFlags(ByteFlags byteFlags) {
        this.outputFlags = byteFlags;
    }

    public final void setBlockA(ConfigBlock configBlock) {
        this.blockA = configBlock;
    }

    public final void setBlockC(ConfigBlock configBlock) {
        this.blockC = configBlock;
    }

    /**
     * Both config blocks take their built-in defaults, every single byte is zero and both flag
     * bytes are clear; extra keeps Java's default of zero.
     */
    public DeviceStatus() {
        this.blockA = new ConfigBlock("A");
        this.blockC = new ConfigBlock("C");
        this.mode = 0;
        this.level = 0;
        this.phase = 0;
        this.tempCode = 0;
        this.sensorA = 0;
        this.sensorB = 0;
        this.limitCode = 0;
        this.outputFlags = new ByteFlags();
        this.inputFlags = new ByteFlagsView();
        this.stateByte = 0;
        this.trailer = 0;
    }

    /**
     * values needs at least 29 bytes or a BufferUnderflowException is thrown; bytes past 29 are
     * ignored.
     */
    public DeviceStatus(byte[] values) {
        this.blockA = new ConfigBlock("A");
        this.blockC = new ConfigBlock("C");
        this.outputFlags = new ByteFlags();
        this.inputFlags = new ByteFlagsView();
        ByteBuffer wrap = ByteBuffer.wrap(values);
        // The first 8 bytes go to the A block and the next 9 to the C block, which takes its first
        // four fields in reverse order.
        byte[] bArr = new byte[8];
        wrap.get(bArr);
        byte[] bArr2 = new byte[9];
        wrap.get(bArr2);
        this.blockA = new ConfigBlock("A", bArr);
        this.blockC = new ConfigBlock("C", bArr2);
        this.mode = wrap.get();
        this.level = wrap.get();
        this.phase = wrap.get();
        this.tempCode = wrap.get();
        this.sensorA = wrap.get();
        this.sensorB = wrap.get();
        this.limitCode = wrap.get();
        // Counting from 0, the output flags are byte 24 of the record and the input flags byte 25.
        this.outputFlags = new ByteFlags(wrap.get());
        this.inputFlags = new ByteFlagsView(wrap.get());
        this.stateByte = wrap.get();
        this.extra = wrap.get();
        this.trailer = wrap.get();
    }
}
