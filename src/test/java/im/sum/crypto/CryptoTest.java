package im.sum.crypto;

import android.app.Application;

import im.sum.crypto.adaptors.DecryptHelper;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.SignatureValidator;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's end-to-end crypto on P-256: key pairs, AES keys wrapped for a public key, signatures.
 * Robolectric only plays android.util.Log and org.json; the crypto needs no app start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoTest {

    private static final X9ECParameters P256 = NISTNamedCurves.getByName("P-256");

    /** The key pair from a passphrase (key setup) and the random login key match BouncyCastle's P-256. */
    @Test
    public void keyPairIsTheP256PublicPoint() {
        CryptoParameters alice = new CryptoParameters();
        alice.generate("alice:correct horse");
        assertPublicKeyOf(alice);

        CryptoParameters again = new CryptoParameters();
        again.generate("alice:correct horse");
        assertEquals(alice.getPublicJSONKey(), again.getPublicJSONKey());

        // 2048-bit signed private key, as the login request uses.
        assertPublicKeyOf(CryptoParameters.buildRandom());
    }

    /** A chat message: AES key wrapped for the receiver's public key, unwrapped with the private key. */
    @Test
    public void messageForPublicKeyOpensWithPrivateKey() throws Exception {
        CryptoParameters bob = new CryptoParameters();
        bob.generate("bob:secret");
        String text = "Hi \"Bob\" / Привет\nC:\\tmp";

        JCipher cipher = new EncryptHelper().publicECKey(bob.getPublicJSONKey()).plainText(text).encrypt();
        JSONObject json = new JSONObject(cipher.toString());
        for (String field : new String[]{"m1x", "m1y", "m2", "iv", "message", "clen", "slen"}) {
            assertTrue(field, json.has(field));
        }

        assertEquals(text, new DecryptHelper().privateParams(bob).cipherText(cipher.toString()).decrypt());
        assertEquals(32, cipher.getAESKey(bob).length);
    }

    /** The server-side signature over the key's X||Y verifies with the signer's public key. */
    @Test
    public void signatureOfKeyVerifies() {
        CryptoParameters server = new CryptoParameters();
        server.generate("server:signing key");
        CryptoParameters user = new CryptoParameters();
        user.generate("carol:secret");

        String signature = server.getSignature(user.getXY());

        assertTrue(validate(server.getPublicJSONKey(), user.getXY(), signature));
    }

    /** Another private key gets another AES key; a changed text or another signer fails the check. */
    @Test
    public void wrongKeyAndTamperedSignatureFail() {
        CryptoParameters bob = new CryptoParameters();
        bob.generate("bob:secret");
        CryptoParameters eve = new CryptoParameters();
        eve.generate("eve:guess");
        JCipher cipher = new EncryptHelper().publicECKey(bob.getPublicJSONKey()).plainText("secret").encrypt();
        assertFalse(Arrays.equals(cipher.getAESKey(bob), cipher.getAESKey(eve)));

        String xy = bob.getXY();
        String signature = eve.getSignature(xy);
        String tampered = (xy.charAt(0) == '1' ? '2' : '1') + xy.substring(1);
        assertFalse(validate(eve.getPublicJSONKey(), tampered, signature));
        assertFalse(validate(bob.getPublicJSONKey(), xy, signature));
    }

    private static boolean validate(String publicKey, String plain, String signature) {
        return new SignatureValidator().setPublicKey(new JKey(publicKey)).setPlain(plain).setSignature(signature).validate();
    }

    private static void assertPublicKeyOf(CryptoParameters params) {
        BigInteger d = params.getPrivateKey().mod(P256.getN());
        org.bouncycastle.math.ec.ECPoint expected = P256.getG().multiply(d).normalize();
        JKey key = new JKey(params.getPublicJSONKey());
        assertEquals(64, key.getX().length());
        assertEquals(expected.getAffineXCoord().toBigInteger(), new BigInteger(key.getX(), 16));
        assertEquals(expected.getAffineYCoord().toBigInteger(), new BigInteger(key.getY(), 16));
    }
}
