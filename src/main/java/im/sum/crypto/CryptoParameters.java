/*
 * Holds one party's key material: an elliptic-curve key pair kept in an EllipticCrypto instance, a
 * random 256-bit AES key, a 16-byte IV, and account flags copied from a key-server response. A key
 * pair comes from a random scalar (buildRandom), from a passphrase hash (generate), or from a
 * peer's public key alone (buildFromPub). The AES key and IV are wrapped for a recipient by
 * encrypting the hex key under publicJSONKey. Signatures are made with the private key held on the
 * shared ec object.
 */
package im.sum.crypto;

import android.annotation.SuppressLint;

import im.sum.data_types.api.security.KeyExistResponse;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoParameters {

    private BigInteger privateKey;
    private String publicJSONKey;
    private String token = "";
    private byte[] keyAES;
    private byte[] iv;
    private String passPhrase = "";
    private EllipticCrypto ec;
    private short attempts = 5;
    /**
     * Server-derived state; isReceived becomes true once saveAccountCryptoParams has run.
     */
    private boolean isPurchaseActive,isReceived,isKeySet,isKeyVerified;
    private boolean isReadOnly;

    public CryptoParameters(){
        // ec must exist before any key is set on it. Each instance draws its own IV and AES key.
        ec = new EllipticCrypto();
        generateIV();
        generateAESKey();
    }

    public static CryptoParameters buildRandom() {
        SecureRandom random = new SecureRandom();
        // new BigInteger(byte[]) reads the 256 bytes as a signed two's-complement value of up to
        // 2048 bits, and that value is passed to the curve multiply as is.
        byte[] randomMaterials = new byte[256];
        random.nextBytes(randomMaterials);
        CryptoParameters params = new CryptoParameters();
        params.setPrivateKey(new BigInteger(randomMaterials));
        params.calculatePublic();
        return params;
    }

    public static CryptoParameters buildFromPub(String pubJSONKey ){
        CryptoParameters params = new CryptoParameters();
        // The JSON string is kept verbatim and also parsed into ec, and the 0 that a parse failure
        // returns is ignored. The private key stays null, so only public-key operations have a key
        // to use.
        params.setPublicJSONKey(pubJSONKey);
        params.ec.SetPublicAsJSON(pubJSONKey);
        return params;
    }

    public void saveAccountCryptoParams(Account account, KeyExistResponse response){
        Log.d("KeyServer", String.valueOf(response.isKeySet()));
        account.setKeySubscription(response.getPublicKeyDateEnd());
        setPurchaseActive(response.isPurchaseAvailable());

        // Read-only means the server reports the key as not enabled.
        setReadOnly(!response.isEnable());
        setReceived(true);
        setKeySated(response.isKeySet());
    }

    public void generate(String loginPassphrase) {
        // The sha256 result is parsed as hex, and the private key is derived from the passphrase
        // alone with no random input, then the public key is recomputed from it.
        privateKey = new BigInteger(Crypto.sha256(loginPassphrase), 16);
        ec.SetPrivate(privateKey);
        ec.CalculatePublic();
        publicJSONKey = ec.GetPublicAsJSON();
    }

    private void calculatePublic() {
        ec.SetPrivate(privateKey);
        ec.CalculatePublic();
        publicJSONKey = ec.GetPublicAsJSON();
    }

    @SuppressLint("TrulyRandom")
    private void generateIV() {
        SecureRandom random = new SecureRandom();
        iv = new byte[16];
        random.nextBytes(iv);
    }

    private void generateAESKey() {
        try {
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            // Requests a 256-bit key, so keyAES is 32 bytes. Any failure is swallowed and leaves
            // keyAES null.
            keygen.init(256);
            keyAES = keygen.generateKey().getEncoded();
        } catch (Exception f) {}
    }

    public String getSignature(String hexValue) {
        // Any previous r and s are reset before signing. hexValue must be base-16 digits, or
        // BigInteger throws NumberFormatException, and the private key already set on ec does the
        // signing.
        ec.ClearSignature();
        ec.SetPlain(new BigInteger(hexValue, 16));
        ec.GenerateSignature();
        return ec.GetSignatureAsJSON();
    }

    /* getters & setters */
    public BigInteger getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(BigInteger privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicJSONKey() {
        return publicJSONKey;
    }

    public void setPublicJSONKey(String publicJSONKey) {
        this.publicJSONKey = publicJSONKey;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public byte[] getAESKey() {
        return keyAES;
    }

    public byte[] getIV() {
        // Each call replaces the IV with new random bytes before returning it. getStaticIV reads
        // the current IV without changing it, and that IV is the one getFormatedEncrypAESKey
        // embeds.
        generateIV();
        return iv;
    }

    public byte[] getStaticIV() {
        return iv;
    }

    public JCipher getFormatedEncrypAESKey() {
        String encodedKey = Hex.toHexString(keyAES);
        // The AES key goes in as lowercase hex and is encrypted under the held public key. The
        // result must be JSON that JCipher can parse, and the current IV is then added as hex.
        String encryptedAESKey = Crypto.encryptionEC(publicJSONKey, encodedKey);

        JCipher jKey = new JCipher(encryptedAESKey);
        jKey.setIV(Hex.toHexString(iv));
        return jKey;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public JSONObject getPublicAsJSONObject(){
        return ec.GetPublicAsJSONObject();
    }

    public String getXY(){
        String s = null;
        try {
            // Each coordinate is left-padded to a multiple of 64 hex characters, so the result is
            // x followed by y, for example 128 characters for two 64-character coordinates. It is
            // null on a JSON error.
            s = ec.GetPublicAsJSONObject().getString("x") + ec.GetPublicAsJSONObject().getString("y");
        } catch (JSONException e) {
        }
        return s;
    }

    public void setPurchaseActive(boolean purchaseActive) {
        isPurchaseActive = purchaseActive;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setReceived(boolean received) {
        isReceived = received;
    }

    public boolean isKeySet() {
        return isKeySet;
    }

    public void setKeySated(boolean keySated) {
        isKeySet = keySated;
    }

    public boolean isKeyVerified() {
        return isKeyVerified;
    }

    public void setKeyVerified(boolean keyVerified) {
        isKeyVerified = keyVerified;
    }
}
