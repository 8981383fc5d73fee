package im.sum.crypto;

import com.google.common.base.MoreObjects;

import java.math.BigInteger;

/**
 * A point of the curve in affine coordinates. Points built by the constructor are finite; the
 * point at infinity only comes out of add and multiply, and reads as (0, 0).
 */
public class ECPoint {

    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private BigInteger x;
    private BigInteger y;
    private final ECParameters params;
    private boolean infinity;

    public ECPoint(BigInteger x, BigInteger y, ECParameters params) {
        this.x = x;
        this.y = y;
        this.params = params;
    }

    private static ECPoint infinity(ECParameters params) {
        ECPoint point = new ECPoint(BigInteger.ZERO, BigInteger.ZERO, params);
        point.infinity = true;
        return point;
    }

    private ECPoint copy() {
        ECPoint point = new ECPoint(x, y, params);
        point.infinity = infinity;
        return point;
    }

    public BigInteger x() {
        return x;
    }

    public BigInteger y() {
        return y;
    }

    public void SetX(BigInteger x) {
        this.x = x;
        infinity = false;
    }

    public void SetY(BigInteger y) {
        this.y = y;
        infinity = false;
    }

    public ECPoint add(ECPoint other) {
        // Copies, because EllipticCrypto changes its points in place with SetX and SetY.
        if (infinity) {
            return other.copy();
        }
        if (other.infinity) {
            return copy();
        }
        BigInteger p = params.p();
        if (x.subtract(other.x).mod(p).signum() == 0) {
            // Same x: either the same point (doubling) or its negation (sum at infinity).
            if (y.subtract(other.y).mod(p).signum() == 0) {
                return twice();
            }
            return infinity(params);
        }
        BigInteger lambda = other.y.subtract(y)
                .multiply(other.x.subtract(x).modInverse(p)).mod(p);
        return fromLambda(lambda, other.x);
    }

    private ECPoint twice() {
        if (infinity || y.mod(params.p()).signum() == 0) {
            return infinity(params);
        }
        BigInteger p = params.p();
        BigInteger lambda = THREE.multiply(x.pow(2)).add(params.a())
                .multiply(TWO.multiply(y).modInverse(p)).mod(p);
        return fromLambda(lambda, x);
    }

    // x3 = lambda^2 - x - x2, y3 = lambda (x - x3) - y
    private ECPoint fromLambda(BigInteger lambda, BigInteger x2) {
        BigInteger p = params.p();
        BigInteger x3 = lambda.pow(2).subtract(x).subtract(x2).mod(p);
        BigInteger y3 = lambda.multiply(x.subtract(x3)).subtract(y).mod(p);
        return new ECPoint(x3, y3, params);
    }

    /**
     * k times this point by double-and-add. Any size of k works; a negative k multiplies the
     * negated point.
     */
    public ECPoint multiply(BigInteger k) {
        ECPoint base = copy();
        if (k.signum() < 0) {
            base.y = y.negate().mod(params.p());
            k = k.negate();
        }
        ECPoint result = infinity(params);
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = result.twice();
            if (k.testBit(i)) {
                result = result.add(base);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", x.toString(16))
                .add("y", y.toString(16))
                .add("infinity", infinity)
                .toString();
    }
}
