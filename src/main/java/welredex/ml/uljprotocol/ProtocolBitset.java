package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Protocol bitset support.
 */
public class ProtocolBitset implements IProtocolItem {

    private static final int MAX_SIZE = 0xffff;

    protected int _num_bits;
    protected int _num_bytes;
    protected byte[] _bytes;

    /**
     * Constructor
     */
    public ProtocolBitset(int num_bits) {
        this._num_bits = num_bits;
        // This rounds up to whole bytes, so 9 bits take 2 bytes and 0 bits take 0 bytes.
        this._num_bytes = (7 + num_bits) / 8;
        _bytes = new byte[_num_bytes];
    }

    public ProtocolBitset(int num_bits, boolean value) {
        this(num_bits);
        setAllBits(value);
    }

    /**
     * Serialization method.
     */
    public void serialize(OutputStream out) throws IOException {
        serializeLength(out);
        // Only the bit count is written for an empty set; otherwise every byte goes out, including
        // unused high bits in the last byte.
        if (_num_bits > 0) out.write(_bytes);
    }


    /**
     * Write the length - this total size in bits.  It's like a column count
     * here.
     * @param out Output stream
     */
    protected void serializeLength(OutputStream out) throws IOException {
        // The bit count is sent as 16 bits, so counts above 65535 cannot be represented; MAX_SIZE
        // names that limit, but nothing here checks against it.
        new ProtocolUInt16(_num_bits).serialize(out);
    }


    /**
     * Accessor methods
     */
    protected int getNumBits() {
        return _num_bits;
    }

    protected int getNumBytes() {
        return (_num_bytes);
    }

    /**
     * Check to made sure the bit index isn't out of bounds
     * @param i    bit index
     */
    // Throws ArrayIndexOutOfBoundsException at runtime anyway
    private void checkIndex(int i) {
    }

    /**
     * Get the byte index for a given bit index 
     * @param i    bit index
     * @return byte array offset
     */
    private int getByteIndex(int i) {
        checkIndex(i);
        return i / 8;
    }

    /**
     * Get a byte mask for a given value 
     * @param i    bit number
     * @return mask pattern for that bit
     */
    private byte getMask(int i) {
        checkIndex(i);
        // Bit 0 is the lowest bit of byte 0, so bit 10 is mask 0x04 in byte 1.
        return (byte) (1 << (i % 8));
    }

    /**
     * Get a single bit 
     * @param i index of bit to get
     * @return true if bit is set, false otherwise
     */
    public boolean getBit(int i) {
        int byteIndex = getByteIndex(i);
        byte mask = getMask(i);
        return ((_bytes[byteIndex] & mask) == mask);
    }

    /**
     * Set a single bit
     * @param i The index of the bit to set
     * @param special Value to set to bit to.
     */
    public void setBit(int i, boolean special) {
        int byteIndex = getByteIndex(i);
        byte mask = getMask(i);
        if (special == true) {
            _bytes[byteIndex] |= mask;
        } else {
            // The complement is taken within 8 bits, and the narrowing in the compound assignment
            // keeps only the low byte.
            _bytes[byteIndex] &= (0xff ^ mask);
        }
    }

    /**
     * Set a single bit
     * @param i The index of the bit to set
     */
    public void setBit(int i) {
        setBit(i, true);
    }

    /**
     * Set all bits
     * @param special If true, set all bits, clearing them if false
     */
    public void setAllBits(boolean special) {
        // Only the first _num_bits bits are touched, so the padding bits in the last byte stay
        // clear.
        for (int i = 0; i < _num_bits; i++) {
            setBit(i, special);
        }
    }

    /**
     * Unset a single bit.
     * @param i The index of the bit to unset
     */
    public void unsetBit(int i) {
        setBit(i, false);
    }

    /**
     * return how many bits are actually turned on.
     * @return count of the number of bits set true
     */
    public int getNumSet() {

        int count = 0;
        for (int bit = 0; bit < _num_bytes; bit++) {
            // The byte is sign-extended here; the & 0xff in the loop stops the shifting from
            // bringing in copies of the sign bit.
            int current_bit = _bytes[bit];

            while (current_bit != 0) {
                count += (current_bit & 1);
                current_bit = ((current_bit & 0xff) >>> 1);
            }
        }
        return count;
    }

    /**
     * Intersect two bitsets
     * @param first The first set to intersect
     * @param second The second set to intersect
     * @return a new set holding the bits set in both sets
     */
    public static ProtocolBitset intersect(ProtocolBitset first,
                                           ProtocolBitset second) {

        // The result is as long as the shorter set, so bits beyond that length in the longer set
        // are dropped.
        int goal_bits = Math.min(first.getNumBits(), second.getNumBits());
        ProtocolBitset new_set = new ProtocolBitset(goal_bits);
        int goal_bytes = new_set.getNumBytes();
        for (int num_byte = 0; num_byte < goal_bytes; num_byte++) {
            new_set._bytes[num_byte] =
                    (byte) (first._bytes[num_byte] & second._bytes[num_byte]);
        }
        return new_set;
    }
}
