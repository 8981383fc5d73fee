/*
 * Performs elliptic-curve public-key encryption and signing over one fixed curve set by
 * SetDefaults, holding every operand as mutable instance state. Callers load inputs through
 * setters (SetPrivate, SetPlain, SetPublicAsJSON, SetCryptogramAsJSON, SetSignatureAsJSON), run an
 * operation (CalculatePublic, Encrypt, Decrypt, GenerateSignature, VerifySignature), then read
 * results as hex or JSON. Order matters: CalculatePublic needs the private key set first, and each
 * operation reads whatever plaintext and keys are current, so concurrent callers on one instance
 * share these fields. Hex output is left-padded by formating.
 */
package im.sum.crypto;

import com.google.common.base.MoreObjects;

import im.sum.chat.Utils;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"StringConcatenationInLoop", "WeakerAccess", "All", "ThrowablePrintedToSystemOut"})
public class EllipticCrypto {
    //---------------------------------------------------------------
    public ECParameters params;
    //---------------------------------------------------------------
    private ECPoint Base;
    // Modulus for scalars, message parts and signatures; random k values are reduced by it.
    private BigInteger n;

    public SecureRandom random;
    //---------------------------------------------------------------
    private BigInteger ONE, ZERO;

    // Input value read by Encrypt, GenerateSignature and VerifySignature.
    private BigInteger PlainText;       //T

    // M1 is the ephemeral point k·Base. M2 is the plaintext times the x of k·PublicKey, mod n.
    private ECPoint M1;                 //Message enc. part1
    private BigInteger M2;              //Message enc. part2

    private BigInteger RestoredText;    //restored from M1 and M2
    private BigInteger signature_r;     //signature part 1
    private BigInteger signature_s;     //signature part 2

    private BigInteger PrivateKey;      //user private key
    private ECPoint PublicKey;          //user public key


    public EllipticCrypto() {

        System.out.println("On construct cryptoContext");
        random = new SecureRandom();

        // Must run before M1 and PublicKey are built, since their ECPoint constructors receive
        // this.params.
        SetDefaults();

        ZERO = new BigInteger("0");
        ONE = new BigInteger("1");

        PlainText = new BigInteger("0");

        M1 = new ECPoint(new BigInteger("0"), new BigInteger("0"), this.params);
        M2 = new BigInteger("0");

        RestoredText = new BigInteger("0");

        signature_r = new BigInteger("0");
        signature_s = new BigInteger("0");

        PrivateKey = new BigInteger("0");
        PublicKey = new ECPoint(new BigInteger("0"), new BigInteger("0"), this.params);
    }


    // Left-pads the hex string with zeros to a multiple of 64 characters
    public static String formating(String str) {
        // A 62-character value gets two zeros (64 characters) and a 65-character one gets 63 (128
        // characters). Each step is printed.
        if (str.length() % 64 != 0) {
            while (str.length() % 64 != 0) {
                str = "0" + str;
                System.out.println(str);
            }
        }
        return str;
    }

    ////////////////////////
    //      private       //
    ////////////////////////
    public String GetPrivateJSON() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("private", PrivateKey.toString(16));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }

    // Does not recompute the public key; CalculatePublic must follow.
    public void SetPrivate(BigInteger _pk) {
        PrivateKey = _pk;
    }

    ////////////////////////
    //       default      //
    ////////////////////////
    public void SetDefaults() {
        // Fixed curve constants given in hex; every instance uses the same curve, base point and
        // n.
        this.params = new ECParameters(
                new BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16),
                new BigInteger("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc", 16),
                new BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
        );

        this.Base = new ECPoint(
                new BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16),
                new BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16),
                this.params
        );

        this.n = new BigInteger(
                "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16
        );
    }

    ////////////////////////
    //    public JSON     //
    ////////////////////////

    public void CalculatePublic() {
        // The public key is Base multiplied by the private scalar.
        PublicKey = this.Base.multiply(PrivateKey);
    }

    public String GetPublicAsJSON() {
        JKey key = new JKey();
        key.setX(formating(PublicKey.x().toString(16)));
        key.setY(formating(PublicKey.y().toString(16)));
        return key.toString();
    }

    public JSONObject GetPublicAsJSONObject() {
        JKey key = new JKey();
        key.setX(formating(PublicKey.x().toString(16)));
        key.setY(formating(PublicKey.y().toString(16)));
        return key.getJSONObject();
    }

    public int SetPublicAsJSON(String PubJSON) {
        System.out.println("entry: " + PubJSON);
        try {
            JSONObject jObject = new JSONObject(PubJSON);
            // Updates the existing PublicKey point in place. It returns 1 on success and 0 on
            // malformed JSON or a missing key, while non-hex text throws NumberFormatException.
            PublicKey.SetX(new BigInteger(jObject.getString("x"), 16));
            PublicKey.SetY(new BigInteger(jObject.getString("y"), 16));
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    ////////////////////////
    //       Plain        //
    ////////////////////////
    public void SetPlain(BigInteger _plain) {
        this.PlainText = _plain;
    }

    ////////////////////////
    //     Encryption     //
    ////////////////////////
    public void Encrypt() {
        BigInteger k = new BigInteger("0");

        do {

            // Draws 256 random bits, reduces them mod n, and retries on 0 or 1, so k ends up in
            // 2..n-1.
            k = new BigInteger(256, random);
            k = k.mod(this.n);

        } while (k.compareTo(this.ZERO) == 0 || k.compareTo(this.ONE) == 0);

        ECPoint CB = this.Base.multiply(k);         //шаг №3
        // For the key holder, k·PublicKey equals PrivateKey·M1, which lets Decrypt rebuild the
        // same x.
        ECPoint CS = this.PublicKey.multiply(k);    //шаг №4

        BigInteger cx = CS.x();
        this.M1 = CB;
        // The plaintext must be below n to come back unchanged from Decrypt.
        this.M2 = this.PlainText.multiply(cx).mod(this.n);
    }

    public String GetCryptogramAsJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Each field is padded hex whose length is a multiple of 64 characters.
            jsonObject.put("m1x", formating(this.M1.x().toString(16)));
            jsonObject.put("m1y", formating(this.M1.y().toString(16)));
            jsonObject.put("m2", formating(this.M2.toString(16)));

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.writeLog("error: EllipticCrypto linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        return jsonObject.toString();
    }

    public int SetCryptogramAsJSON(String PubJSON) {
        try {
            JSONObject jObject = new JSONObject(PubJSON);
            // Like SetPublicAsJSON, this changes M1 in place and reports 1 or 0.
            this.M1.SetX(new BigInteger(jObject.getString("m1x"), 16));
            this.M1.SetY(new BigInteger(jObject.getString("m1y"), 16));
            this.M2 = new BigInteger(jObject.getString("m2"), 16);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    ////////////////////////
    //     Decryption     //
    ////////////////////////
    public void Decrypt() {
        // PrivateKey·M1 = PrivateKey·k·Base = k·PublicKey, the point Encrypt used, so its x
        // cancels the factor in M2. modInverse throws ArithmeticException if that x is a multiple
        // of n.
        ECPoint CT = this.M1.multiply(this.PrivateKey);     //private key compute CT
        BigInteger _c = CT.x();                                       //take X from CT
        BigInteger _c_inv = _c.modInverse(n);                         //inverse to X
        // Small-number example: with n 11, plaintext 4 and x 3, M2 = 12 mod 11 = 1. The inverse of
        // 3 is 4, and 1·4 mod 11 = 4 restores the plaintext.
        this.RestoredText = this.M2.multiply(_c_inv).mod(this.n);
    }

    public BigInteger GetRestoredText() {
        return this.RestoredText;
    }

    ////////////////////////
    //      Сertifying    //
    ////////////////////////
    public void GenerateSignature() {
        // Same nonce rule as Encrypt: a random k in 2..n-1.
        BigInteger k = new BigInteger("0");
        do {
            k = new BigInteger(256, random);
            k = k.mod(this.n);

        } while (k.compareTo(this.ZERO) == 0 || k.compareTo(this.ONE) == 0);

        ECPoint CB = this.Base.multiply(k);
        BigInteger cx = CB.x();

        BigInteger k_inv = k.modInverse(this.n);

        signature_r = cx.mod(this.n);

        BigInteger T = this.PrivateKey.multiply(this.signature_r).mod(this.n);
        // s = k^-1·(PrivateKey·r + PlainText) mod n, the ECDSA form with PlainText as the message
        // value.
        signature_s = T
                .add(this.PlainText)
                .mod(this.n)
                .multiply(k_inv)
                .mod(this.n);
    }

    public String GetSignatureAsJSON() {
        JSignature signature = new JSignature();
        signature.setR(formating(this.signature_r.toString(16)));
        signature.setS(formating(this.signature_s.toString(16)));
        return signature.toString();
    }

    public void ClearSignature() {
        this.signature_r = new BigInteger("0");
        this.signature_s = new BigInteger("0");
    }

    public int SetSignatureAsJSON(String PubJSON) {
        try {
            JSONObject jObject = new JSONObject(PubJSON);
            this.signature_r = new BigInteger(jObject.getString("r"), 16);
            this.signature_s = new BigInteger(jObject.getString("s"), 16);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    public boolean VerifySignature() {
        // Rejects r or s outside 1..n-1 before modInverse, which throws on zero.
        if (this.signature_r.signum() <= 0 || this.signature_r.compareTo(n) >= 0
                || this.signature_s.signum() <= 0 || this.signature_s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger w = this.signature_s.modInverse(n);

        ECPoint X1, X2, X;
        BigInteger u1 = this.PlainText.multiply(w).mod(n);
        BigInteger u2 = this.signature_r.multiply(w).mod(n);

        X1 = this.Base.multiply(u1);
        X2 = this.PublicKey.multiply(u2);

        // For a matching signature, u1·Base + u2·PublicKey = w·(PlainText + r·PrivateKey)·Base =
        // k·Base, so its x mod n equals r.
        X = X1.add(X2);

        BigInteger x1 = X.x().mod(n);

        return x1.equals(this.signature_r);
    }


    //////////
    //Utils //
    //////////
    @Override
    public String toString() {
        // Builds a debug string of the current state, including the JSON from the three getters;
        // null fields are left out.
        return MoreObjects.toStringHelper(this)
                .add("PlainText", PlainText)
                .add("PrivateKey", PrivateKey)
                .add("PublicKey", PublicKey)
                .add("signature_r", signature_r)
                .add("signature_s", signature_s)
                .add("GetPrivateJSON", GetPrivateJSON())
                .add("GetPublicAsJSON", GetPublicAsJSON())
                .add("GetSignatureAsJSON", GetSignatureAsJSON())
                .omitNullValues()
                .toString();
    }

}
