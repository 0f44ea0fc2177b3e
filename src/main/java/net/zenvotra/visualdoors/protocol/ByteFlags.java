/*
 * Mutable eight-bit flag set that DeviceStatus parses from one status byte and writes back; bit i
 * of the byte is flag i, so new ByteFlags(b).toByte() returns b.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.util.BitSet;

public final class ByteFlags implements Serializable {
    private BitSet bits;

    public final byte toByte() {
        byte[] byteArray = this.bits.toByteArray();
        // A set with no bits set gives an empty array, hence 0; bits above 7 are dropped.
        return byteArray.length == 0 ? (byte) 0 : byteArray[0];
    }

    public final boolean isBitSet(int i) {
        return this.bits.get(i);
    }

    public final void setBit(int i, boolean z) {
        this.bits.set(i, z);
    }

    public ByteFlags() {
        this.bits = new BitSet(8);
    }

    public ByteFlags(byte b) {
        this.bits = BitSet.valueOf(new byte[]{b});
    }
}
