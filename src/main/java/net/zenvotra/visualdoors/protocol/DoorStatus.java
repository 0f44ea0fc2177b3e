/*
 * Converts a state record to and from 12 little-endian bytes: open, mode, locked and the input
 * flag byte, then timeout and count as ints. Open and locked travel as bytes but are read and set
 * as booleans, and the flag byte is handled through InputFlags.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DoorStatus implements Serializable {
    private InputFlags flags = new InputFlags();
    private byte open;
    private int count;
    private byte mode;
    private byte locked;
    private int timeout;

    public DoorStatus(){
        flags = new InputFlags();
        open =0;
        mode=0;
        locked=0;
        // New records start with timeout 200; parsed ones take the timeout from the data.
        timeout=200;
        count=0;
    }

    public DoorStatus(byte[] values){
        ByteBuffer bb = ByteBuffer.wrap(values);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        open = bb.get();
        mode = bb.get();
        locked = bb.get();
        // The fourth byte becomes a new InputFlags, replacing the one from the field initializer.
        flags = new InputFlags(bb.get());
        timeout = bb.getInt();
        count = bb.getInt();
    }

    public byte[] toBytes(){
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(open);
        bb.put(mode);
        bb.put(locked);
        bb.put(flags.toByte());
        bb.putInt(timeout);
        bb.putInt(count);
        return bb.array();
    }

    /**
     * Only byte 1 reads as true, for locked too; setOpen and setLocked write only 0 or 1.
     */
    public boolean isOpen() { return open == 1;}
    public int getCount(){ return count;}
    public byte getMode() { return mode;}
    public boolean isLocked(){return locked==1;}
    public int getTimeout(){return timeout;}
    public InputFlags getFlags() {
        return flags;
    }

    public void setFlags(InputFlags flags) {
        this.flags = flags;
    }

    public void setOpen(boolean open) {
        this.open = open?(byte)1:(byte)0;
    }

    public void setCount(int count) {
        this.count= count;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked?(byte) 1:(byte)0;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


}
