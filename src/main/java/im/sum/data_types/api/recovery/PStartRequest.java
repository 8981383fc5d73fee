/*
 * Builds the request that starts a recovery, carrying a device id and an encrypted password.
 * setPassword hashes the password and encrypts the hash with the AES key and IV from
 * CryptoParameters. The AES key itself is wrapped with the public key those parameters hold, and
 * the parts are gathered into a JCipher stored under "password". The reply is parsed into
 * StartResponse.
 */
package im.sum.data_types.api.recovery;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;

public class PStartRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Recovery";
    private final String SUBACTION_VALUE = "Start";
    private final String FORMAT = "UTF-8";
    
    /**
     * Set only by the second constructor, and setPassword depends on it: when it is null,
     * cryptoProcess fails and no password key is written.
     */
    private CryptoParameters cryptoParams;
    
    public PStartRequest() {
        try {
            jmessage.put("action", this.ACTION_VALUE);
            jmessage.put("subaction", this.SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public PStartRequest(CryptoParameters cryptoParam) {
        cryptoParams = cryptoParam;
        try {
            jmessage.put("action", this.ACTION_VALUE);
            jmessage.put("subaction", this.SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void setPassword(String password) {
        try {
            String hPassword = Crypto.sha256(password);
            // If cryptoProcess returns null, the getJSONObject call below throws, the catch
            // absorbs it, and jmessage keeps no password key.
            JCipher ePassword = cryptoProcess(hPassword.getBytes(FORMAT));
            jmessage.put("password", ePassword.getJSONObject());
        } catch (Exception ignored) {}
    }
    
    private JCipher cryptoProcess(byte[] plaintext) {
        JCipher cipher = null;
        
        try {
            byte[] aesKey = cryptoParams.getAESKey();
            byte[] iv = cryptoParams.getIV();
            
            Log.d("Security using", "encryptionProcess cryptoParams: " + cryptoParams.getPublicJSONKey());
            JCMessage jKey = encryptionAESKey(cryptoParams.getPublicJSONKey() , aesKey);
            Log.d("Security using", "encryptionProcess jKey: " + jKey);
            
            // The plaintext is encrypted with the same key and IV that travel alongside it, the
            // key in EC-wrapped form and the IV as hex.
            String ciphertext = Crypto.bytesToHex(Crypto.encrypt(plaintext, aesKey, iv));
            Log.d("Security using","encryptionProcess ciphertext: " + ciphertext);
            
            cipher = new JCipher();
            
            cipher.setM1X(jKey.getM1X());
            cipher.setM1Y(jKey.getM1Y());
            cipher.setM2(jKey.getM2());
            // Hex strings are lowercased here, and an IV of n bytes becomes 2n hex characters.
            cipher.setIV(Crypto.bytesToHex(iv).toLowerCase());
            cipher.setMessage(ciphertext.toLowerCase());
            Log.d("Security using", "encryptionProcess opponentMess: " + cipher.toString());
        } catch (Exception e) {
            // Any failure ends with a null result, which the caller has to handle.
            Log.d("Security using", "encryptionProcess error: " + e);
            cipher = null;
        }
        return cipher;
    }
   
    private JCMessage encryptionAESKey(String pubKey, byte[] aesKey) {
        // The key is hex-encoded first because encryptionEC takes a string. Its result is wrapped
        // in a JCMessage, whose M1X, M1Y and M2 parts cryptoProcess copies into the JCipher.
        String encodedKey = Hex.toHexString(aesKey);

        String encryptedAESKey = Crypto.encryptionEC(pubKey, encodedKey);
        return new JCMessage(encryptedAESKey);
    }
    
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");
        } catch (JSONException ignored) {}
        return id;
    }
    
    @Override
    public AbstractJMessage parseResponse(String response) {
        return new StartResponse(response);
    }
    
    public void setDeviceUID(String deviceID) {
        try {
            jmessage.put("deviceuid", deviceID);
        } catch (JSONException ignored) {}
    }
}
