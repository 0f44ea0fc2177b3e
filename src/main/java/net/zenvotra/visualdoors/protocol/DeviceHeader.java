/*
 * Holds a 20-byte little-endian header of two shorts and four ints and converts it to and from
 * bytes. The byte layout follows the order used in the byte constructor and toBytes, not the field
 * declarations: kind, revision, start, end, size, checksum. The fields are plain values, and
 * nothing here computes or checks the checksum or the size.
 */
package net.zenvotra.visualdoors.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DeviceHeader {
    private int start;
    private int size;
    private short kind;
    private short revision;
    private int checksum;
    private int end;

    public DeviceHeader(){
        start=0;
        size=0;
        kind=0;
        revision=0;
        checksum=0;
        end=0;
    }

    /**
     * Needs at least 20 bytes; kind sits at offset 0, revision at 2, start at 4, end at 8, size at
     * 12 and checksum at 16.
     */
    public DeviceHeader(byte[] values){
        ByteBuffer bb = ByteBuffer.wrap(values);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        kind = bb.getShort();
        revision=bb.getShort();
        start = bb.getInt();
        end = bb.getInt();
        size=bb.getInt();
        checksum = bb.getInt();
    }

    public byte[] toBytes(){
        // The two shorts and four ints fill these 20 bytes exactly.
        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(kind);
        bb.putShort(revision);
        bb.putInt(start);
        bb.putInt(end);
        bb.putInt(size);
        bb.putInt(checksum);
        return bb.array();
    }

    public int getStart() {
        return start;
    }

    public int getSize() {
        return size;
    }

    public short getKind() {
        return kind;
    }

    public short getRevision() {
        return revision;
    }

    public int getChecksum() {
        return checksum;
    }

    public int getEnd() {
        return end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setKind(short kind) {
        this.kind = kind;
    }

    public void setRevision(short revision) {
        this.revision = revision;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
