/*
 * Read-only counterpart of ByteFlags: DeviceStatus builds it from one byte and reads flags back by
 * index, with bit i of the byte as flag i.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.util.BitSet;

public final class ByteFlagsView implements Serializable {
    private BitSet bits;

    public final byte toByte() {
        byte[] byteArray = this.bits.toByteArray();
        return byteArray.length == 0 ? (byte) 0 : byteArray[0];
    }

    public final boolean isBitSet(int i) {
        return this.bits.get(i);
    }

    public ByteFlagsView() {
        this.bits = new BitSet(8);
    }

    public ByteFlagsView(byte b) {
        this.bits = BitSet.valueOf(new byte[]{b});
    }
}
