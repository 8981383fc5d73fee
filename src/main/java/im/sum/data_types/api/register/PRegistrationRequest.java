/*
 * Builds the mobile registration request ("Register"/"Mobile"). Both constructors stamp action,
 * subaction, locale and GMT offset. setPassword encrypts the UTF-8 bytes of Crypto.sha256's result
 * through cryptoProcess, which encrypts them under the key and IV from cryptoParams and wraps that
 * key for the public key in encryptionAESKey. Everything is packed into a JCipher and stored as a
 * JSON object under "password". Callers fill the other Struct keys, and parseResponse wraps the
 * reply in a PRegistrationResponse.
 */
package im.sum.data_types.api.register;

import im.sum.chat.Utils;
import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;

public class PRegistrationRequest extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "Mobile";
    private final String FORMAT = "UTF-8";
    /**
     * Stays null with the no-argument constructor, in which case setPassword adds nothing because
     * cryptoProcess fails.
     */
    private CryptoParameters cryptoParams;

    public PRegistrationRequest()
    {
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
            setLocale();
            setGMT();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public PRegistrationRequest(CryptoParameters cryptoParam)
    {
        cryptoParams = cryptoParam;
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
            // Both helpers swallow their own errors, so only the two puts can reach this catch.
            setLocale();
            setGMT();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setPassword(String password)
    {
        try
        {
            JCipher ePassword = cryptoProcess(Crypto.sha256(password).getBytes(FORMAT));
            // If cryptoProcess returned null, getJSONObject throws and the catch drops the
            // password without any sign.
            jmessage.put(Struct.PASSWORD, ePassword.getJSONObject());
        } catch (Exception e) {}
    }

    public void setLocale()
    {
        try
        {
            jmessage.put("locale", Utils.getLocale());
        } catch (Exception e) { }
    }

    public void setGMT()
    {
        try
        {
            jmessage.put("gmt", Utils.getGMT());
        } catch (Exception e) { }
    }

    private JCipher cryptoProcess(byte[] plaintext)
    {
        // Returns null when any step throws; the error is only logged.
        JCipher cipher = null;
        try
        {
            byte[] aesKey = cryptoParams.getAESKey();
            byte[] iv = cryptoParams.getIV();

            // The key is wrapped first so its M1X, M1Y and M2 parts can sit next to the IV and
            // ciphertext in one JCipher.
            JCMessage jKey = encryptionAESKey(cryptoParams.getPublicJSONKey(), aesKey);
            String ciphertext = Crypto.bytesToHex(Crypto.encrypt(plaintext, aesKey, iv));

            cipher = new JCipher();
            cipher.setM1X(jKey.getM1X());
            cipher.setM1Y(jKey.getM1Y());
            cipher.setM2(jKey.getM2());
            // The hex strings go out in whatever case Crypto.bytesToHex produces; no lowercasing
            // is applied here.
            cipher.setIV(Crypto.bytesToHex(iv));
            cipher.setMessage(ciphertext);
        } catch (Exception e)
        {
            Log.d("Security using", "encryptionProcess error: " + e);
        }
        return cipher;
    }

    private JCMessage encryptionAESKey(String pubKey, byte[] aesKey)
    {
        // Hex-encodes the raw key, hands it with the public key to Crypto.encryptionEC, and wraps
        // the string result in a JCMessage.
        String encodedKey = Hex.toHexString(aesKey);
        String encryptedAESKey = Crypto.encryptionEC(pubKey, encodedKey);
        return new JCMessage(encryptedAESKey);
    }

    @Override
    public String getID()
    {
        String id = null;
        try
        {
            id = jmessage.getString(Struct.ID);
        }catch (JSONException e) {}
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response)
    {
        return new PRegistrationResponse(response);
    }

    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String LOGIN = "login";
        public static String PASSWORD = "password";
        public static String MAGICWORD = "magicword";
        public static String MAGICWORDHINT = "magicwordhint";
        public static String NICKNAME = "nickname";
        public static String OS = "os";
        public static String OSVERSION = "osversion";
        public static String DEVICENAME = "devicename";
        public static String DEVICE_ID = "deviceuid";
        public static String DEVICEPUSH_ID = "devicepushuid";
        public static String SOFT_VERSION = "softwareversion";
        public static String AUTO_DETECT = "autodetectdisabled";
        public static String SMS_PIN = "smspin";
        public static String ID = "id";
    }
}
