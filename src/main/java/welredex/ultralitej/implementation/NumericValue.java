package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An exact decimal value (DECIMAL / NUMERIC, domain type 3).
 */
class NumericValue extends JrValue implements DecimalNumber {

    NumericValue(JrDomain domain) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    NumericValue(int precision, int scale) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    static NumericValue allocNumericValue(JrValue src) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    public DecimalNumber add(DecimalNumber operand1, DecimalNumber operand2) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    public DecimalNumber subtract(DecimalNumber minuend, DecimalNumber subtrahend) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    public DecimalNumber multiply(DecimalNumber multiplicand, DecimalNumber multiplier) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    public DecimalNumber divide(DecimalNumber dividend, DecimalNumber divisor) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void add(NumericValue operand1, NumericValue operand2, boolean subtract) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void multiplyNumeric(NumericValue multiplicand, NumericValue multiplier) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void remainder(JrValue dividend, JrValue divisor) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void negate() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void round(JrDomain domain) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void truncate(JrDomain domain) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int dataLength() {
        throw new RuntimeException("not written yet");
    }

    boolean isZero() {
        throw new RuntimeException("not written yet");
    }

    int getSign() {
        throw new RuntimeException("not written yet");
    }
    int compareValueSameType(JrValue val) {
        throw new RuntimeException("not written yet");
    }

    protected void deepCopyNonNull(JrValue v) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int pack(byte[] buf, int off, int len, int options) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int unpack(byte[] buf, int off, int len, int options) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int unpack(InputStream is, byte[] buf, int off, int len) throws ULjException, IOException {
        throw new RuntimeException("not written yet");
    }
}
