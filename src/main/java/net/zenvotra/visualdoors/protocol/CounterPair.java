/*
 * Holds two ints and converts them to and from an 8-byte little-endian record, the first value in
 * bytes 0–3 and the second in bytes 4–7.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CounterPair implements Serializable {
    private int first;
    private int second;

    public CounterPair(){
        first=0;
        second=0;
    }

    /**
     * Reads only the first 8 bytes; a shorter array makes getInt throw BufferUnderflowException.
     */
    public CounterPair(byte[] values){
        ByteBuffer bb = ByteBuffer.wrap(values);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        first = bb.getInt();
        second=bb.getInt();
    }

    public byte[] toBytes(){
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(first);
        bb.putInt(second);
        return bb.array();
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public void setFirst(int value) { this.first = value;}
    public void setSecond(int value) { this.second = value;}
}
