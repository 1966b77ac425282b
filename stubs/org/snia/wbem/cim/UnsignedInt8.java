/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.cim.UnsignedInt8),
 * which no package registry serves. Only the members gWLM calls.
 */
package org.snia.wbem.cim;

/**
 * A CIM uint8 value (0 to 255).
 * <p>
 * A byte-sized value given in two's complement (-128 to -1, as from a cast
 * of a Java byte) stands for 128 to 255; anything outside -128..255 is refused.
 */
public class UnsignedInt8 extends Number {

    private static final long serialVersionUID = 1L;

    private final short value;

    /**
     * Creates a uint8.
     *
     * @param value the value, 0..255 (or -128..-1 for 128..255)
     * @throws NumberFormatException when the value does not fit in 8 bits
     */
    public UnsignedInt8(short value) {
        // This stub takes -128..-1 as 128..255; the library's UnsignedInt8 throws
        // NumberFormatException for any value below 0.
        if (value < -128 || value > 255) {
            throw new NumberFormatException("uint8 out of range: " + value);
        }
        this.value = (short) (value & 0xFF);
    }

    /**
     * Returns the raw 8 bits as a Java byte.
     *
     * @return the value as a (signed) byte
     */
    public byte byteValue() {
        return (byte) value;
    }

    /**
     * Returns the unsigned value.
     *
     * @return the value, 0..255
     */
    public short shortValue() {
        return value;
    }

    /**
     * Returns the unsigned value.
     *
     * @return the value, 0..255
     */
    public int intValue() {
        return value;
    }

    /**
     * Returns the unsigned value.
     *
     * @return the value, 0..255
     */
    public long longValue() {
        return value;
    }

    /**
     * Returns the unsigned value.
     *
     * @return the value, 0..255
     */
    public float floatValue() {
        return value;
    }

    /**
     * Returns the unsigned value.
     *
     * @return the value, 0..255
     */
    public double doubleValue() {
        return value;
    }

    /**
     * Two uint8s are equal when they hold the same value.
     *
     * @param o the other object
     * @return true when equal
     */
    public boolean equals(Object o) {
        return (o instanceof UnsignedInt8) && ((UnsignedInt8) o).value == value;
    }

    /**
     * Returns a hash of the value.
     *
     * @return the hash code
     */
    public int hashCode() {
        return value;
    }

    /**
     * Returns the value in decimal.
     *
     * @return the decimal string
     */
    public String toString() {
        return Short.toString(value);
    }
}
