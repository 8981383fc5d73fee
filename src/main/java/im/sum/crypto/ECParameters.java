/*
 * Holds the prime p and the coefficients a and b of one curve. The three values are set once in
 * the constructor and never change after that.
 */
package im.sum.crypto;

import com.google.common.base.MoreObjects;

import java.math.BigInteger;

/**
 * Curve y^2 = x^3 + ax + b over the prime field F_p.
 */
public class ECParameters {

    private final BigInteger p;
    private final BigInteger a;
    private final BigInteger b;

    public ECParameters(BigInteger p, BigInteger a, BigInteger b) {
        this.p = p;
        this.a = a;
        this.b = b;
    }

    public BigInteger p() {
        return p;
    }

    public BigInteger a() {
        return a;
    }

    public BigInteger b() {
        return b;
    }

    /**
     * Prints each value in hex, so p = 23 shows as "17".
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("p", p.toString(16))
                .add("a", a.toString(16))
                .add("b", b.toString(16))
                .toString();
    }
}
