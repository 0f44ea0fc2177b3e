/*
 * Wraps one byte in a BitSet, exposes bit 0 and bit 1 as flags and turns the bits back into a
 * byte.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.util.BitSet;

public final class InputFlags  implements Serializable {
    private BitSet bits;

    public InputFlags(){
        bits = new BitSet(8);
    }

    public InputFlags(byte value){
        bits = BitSet.valueOf(new byte[] {value});
    }


    public boolean isFlagLow() {
        return bits.get(0);
    }

    public void setFlagLow(final boolean value) {
        bits.set(0,value);
    }

    public boolean isFlagHigh() {
        return bits.get(1);
    }

    public void setFlagHigh(final boolean value) {
        bits.set(1,value);
    }

    public byte toByte() {
        byte[] bb = bits.toByteArray();
        // toByteArray is empty when no bit is set, which yields 0; with bit 0 and bit 1 set it is
        // {3}, so the result is 3.
        return bb.length==0?(byte)0:bb[0];
    }
}
