/*
 * Holds one block of byte-sized settings in one of two wire layouts chosen by the type string:
 * type "A" uses eight bytes, any other type nine. DeviceStatus builds an "A" block and a "C"
 * block, either from defaults or from slices of a received record, and writes them back through
 * toBytes. Parsing bytes with the two-argument constructor and serializing again gives back the
 * same bytes, because both methods use the same field order for each layout.
 */
package net.zenvotra.visualdoors.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;

public final class ConfigBlock implements Serializable {
    /**
     * Both constructors overwrite this; it alone decides the layout toBytes uses.
     */
    private String tipo = "";
    private byte primo;
    private byte secondo;
    private byte terzo;
    private byte quarto;
    private byte quinto;
    private byte sestino;
    private byte settimo;
    private byte ottavo;
    private byte nonoA;
    private byte nonoC;

    /**
     * Getters widen the signed byte, so a wire byte 0xC8 reads as -56, not 200.
     */
    public final int getFirst() {
        return this.primo;
    }

    public final int getSecond() {
        return this.secondo;
    }

    public final int getThird() {
        return this.terzo;
    }

    public final int getFourth() {
        return this.quarto;
    }

    public final int getFifth() {
        return this.quinto;
    }

    public final int getNinthA() {
        return this.nonoA;
    }

    public final int getNinthC() {
        return this.nonoC;
    }

    public final int getSixth() {
        return this.sestino;
    }

    public final int getEighth() {
        return this.ottavo;
    }

    public final int getSeventh() {
        return this.settimo;
    }

    public final void setFirst(byte b) {
        this.primo = b;
    }

    public final void setSecond(byte b) {
        this.secondo = b;
    }

    public final void setThird(byte b) {
        this.terzo = b;
    }

    public final void setFourth(byte b) {
        this.quarto = b;
    }

    public final void setFifth(byte b) {
        this.quinto = b;
    }

    public final void setNinthA(byte b) {
        this.nonoA = b;
    }

    public final void setNinthC(byte b) {
        this.nonoC = b;
    }

    public final void setSixth(byte b) {
        this.sestino = b;
    }

    public final void setEighth(byte b) {
        this.ottavo = b;
    }

    public final void setSeventh(byte b) {
        this.settimo = b;
    }

    /**
     * Any type other than "A", null included, gets the 9-byte defaults, because equals on the
     * literal takes null without throwing.
     */
    public ConfigBlock(String tipo) {
        this.tipo = tipo;
        if ("A".equals(tipo)) {
            // An A block leaves nonoC at zero, and neither quinto nor nonoC is ever serialized for
            // this layout.
            this.primo = 8;
            this.secondo = 18;
            this.terzo = 75;
            this.quarto = 99;
            this.quinto = 0;
            this.sestino = 7;
            this.settimo = 60;
            this.ottavo = 4;
            this.nonoA = 8;
            return;
        }
        // With these defaults, toBytes gives [99, 85, 30, 8, 5, 5, 50, 3, 8].
        this.quarto = 99;
        this.terzo = 85;
        this.secondo = 30;
        this.primo = 8;
        this.quinto = 5;
        this.sestino = 5;
        this.settimo = 50;
        this.ottavo = 3;
        this.nonoC = 8;
    }

    // Block "A" is 8 bytes; any other block is 9 bytes in a different order.
    public final byte[] toBytes() {
        if ("A".equals(this.tipo)) {
            // Skips quinto; the default A block comes out as [8, 18, 75, 99, 7, 60, 4, 8].
            ByteBuffer allocate = ByteBuffer.allocate(8);
            allocate.put(this.primo);
            allocate.put(this.secondo);
            allocate.put(this.terzo);
            allocate.put(this.quarto);
            allocate.put(this.sestino);
            allocate.put(this.settimo);
            allocate.put(this.ottavo);
            allocate.put(this.nonoA);
            return allocate.array();
        }
        ByteBuffer allocate2 = ByteBuffer.allocate(9);
        // The first four fields go out in reverse, quarto first and primo fourth, unlike the A
        // layout.
        allocate2.put(this.quarto);
        allocate2.put(this.terzo);
        allocate2.put(this.secondo);
        allocate2.put(this.primo);
        allocate2.put(this.quinto);
        allocate2.put(this.sestino);
        allocate2.put(this.settimo);
        allocate2.put(this.ottavo);
        allocate2.put(this.nonoC);
        return allocate2.array();
    }

    /**
     * values must hold at least 8 bytes for type A and 9 otherwise, or an
     * ArrayIndexOutOfBoundsException is thrown; extra bytes are ignored.
     */
    public ConfigBlock(String tipo, byte[] values) {
        this.tipo = tipo;
        if ("A".equals(tipo)) {
            this.primo = values[0];
            this.secondo = values[1];
            this.terzo = values[2];
            this.quarto = values[3];
            this.sestino = values[4];
            this.settimo = values[5];
            this.ottavo = values[6];
            this.nonoA = values[7];
            return;
        }
        this.quarto = values[0];
        this.terzo = values[1];
        this.secondo = values[2];
        this.primo = values[3];
        this.quinto = values[4];
        this.sestino = values[5];
        this.settimo = values[6];
        this.ottavo = values[7];
        this.nonoC = values[8];
    }
}
