/*
 * Builds the desktop registration request ("Register"/"Desktop") and encrypts its secret fields
 * before adding them. Both constructors stamp action, subaction, locale and GMT offset.
 * setPassword and setMagicWord pass bytes through cryptoProcess, which encrypts them under the key
 * and IV from cryptoParams and wraps that key for the public key in encryptionAESKey. The
 * resulting JCipher is stored as a JSON object, while the hint stays plain text. parseResponse
 * wraps the reply in a DRegistrationResponse.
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

public class DRegistrationReques extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "Desktop";
    private final String FORMAT = "UTF-8";
    /**
     * Stays null when the no-argument constructor is used; cryptoProcess then fails and returns
     * null, so setPassword and setMagicWord add nothing.
     */
    private CryptoParameters cryptoParams;

    public DRegistrationReques()
    {
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
            // setLocale and setGMT catch their own exceptions, so the catch below only sees
            // failures of the two puts above.
            setLocale();
            setGMT();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public DRegistrationReques(CryptoParameters cryptoParam)
    {
        cryptoParams = cryptoParam;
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

    public void setPassword(String password)
    {
        try
        {
            // The UTF-8 bytes of Crypto.sha256's result are encrypted, not the password itself. A
            // null cipher from cryptoProcess makes getJSONObject throw, so the field is quietly
            // left out.
            JCipher ePassword = cryptoProcess(Crypto.sha256(password).getBytes(FORMAT));
            jmessage.put(Struct.PASSWORD, ePassword.getJSONObject());
        } catch (Exception e) {}
    }

    public void setMagicWord(String magicWord)
    {
        try
        {
            // Unlike the password, the magic word is encrypted as-is with no hashing. A null
            // magicWord or a failed encryption leaves the key unset.
            JCipher eMagicWord = cryptoProcess(magicWord.getBytes(FORMAT));
            jmessage.put(Struct.MAGICWORD, eMagicWord.getJSONObject());
        } catch (Exception e) { }
    }
    public void setMagicHint(String magicHint)
    {
        try
        {
            jmessage.put(Struct.MAGICHINT, magicHint);
        } catch (Exception e) { }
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
        // Returns null if any step throws, for example when cryptoParams is null; the exception is
        // only logged.
        JCipher cipher = null;
        try
        {
            byte[] aesKey = cryptoParams.getAESKey();
            byte[] iv = cryptoParams.getIV();

            Log.d("Security using", "encryptionProcess cryptoParams: " + cryptoParams.getPublicJSONKey());
            // The key is wrapped first so that its M1X, M1Y and M2 parts can be copied into the
            // JCipher beside the IV and ciphertext.
            JCMessage jKey = encryptionAESKey(cryptoParams.getPublicJSONKey(), aesKey);
            Log.d("Security using", "encryptionProcess jKey: " + jKey);
            String ciphertext = Crypto.bytesToHex(Crypto.encrypt(plaintext, aesKey, iv));
            Log.d("Security using", "encryptionProcess ciphertext: " + ciphertext);

            cipher = new JCipher();
            cipher.setM1X(jKey.getM1X());
            cipher.setM1Y(jKey.getM1Y());
            cipher.setM2(jKey.getM2());
            // The IV and the ciphertext are both sent as lowercase hex strings.
            cipher.setIV(Crypto.bytesToHex(iv).toLowerCase());
            cipher.setMessage(ciphertext.toLowerCase());
            Log.d("Security using", "encryptionProcess opponentMess: " + cipher.toString());
        } catch (Exception e)
        {
            Log.d("Security using", "encryptionProcess error: " + e);
        }
        return cipher;
    }

    private JCMessage encryptionAESKey(String pubKey, byte[] aesKey)
    {
        // Hex-encodes the raw key bytes, hands them with the public key to Crypto.encryptionEC,
        // and wraps the string result in a JCMessage for cryptoProcess to read.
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
        return new DRegistrationResponse(response);
    }

    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String LOGIN = "login";
        public static String PASSWORD = "password";
        public static String MAGICWORD = "magicword";
        public static String MAGICHINT = "magicwordhint";
        public static String NICKNAME = "nickname";
        public static String OS = "os";
        public static String OSVERSION = "osversion";
        public static String DEVICENAME = "devicename";
        public static String DEVICE_ID = "deviceuid";
        public static String DEVICEPUSH_ID = "devicepushuid";
        public static String SOFT_VERSION = "softwareversion";
        public static String ID = "id";
    }
}
