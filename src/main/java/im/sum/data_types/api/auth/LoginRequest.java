/*
 * Builds the encrypted login request. Each constructor creates random session parameters, sends
 * their public part under "pub", and adds the action, the subaction, the locale and the GMT
 * offset. The same session parameters go to LoginResponse so that the reply's session can be
 * decrypted. setPassword hashes the password with SHA-256 and encrypts the hash with the AES key
 * and IV from the CryptoParameters given to the second constructor. It also wraps that AES key
 * with the public key held in those parameters.
 */
package im.sum.data_types.api.auth;

import im.sum.chat.Utils;
import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;

public class LoginRequest extends AbstractJMessage {
	public static final class Struct {
		public static String ACTION = "action";
		public static String SUBACTION = "subaction";
		public static String LOGIN = "login";
		public static String OS = "os";
		public static String OS_VERSION = "osversion";
		public static String DEVICENAME = "devicename";
		public static String DEVICEPUSHUID = "devicepushuid";
		public static String SOFT_VERSION = "softwareversion";
		public static String PASSWORD = "password";
		public static String MAGICWORD = "magicword";
		public static String SMS_PIN = "smspin";
		public static String DEVICEUID = "deviceuid";
		public static String ID = "id";
		public static String PUB = "pub";

	}

	private final String FORMAT = "UTF-8";
	private final String ACTION_VALUE = "Login";
	private final String SUBACTION_VALUE = "Login";

	/**
	 * Created once per request. Its public part is sent as "pub", and LoginResponse later uses
	 * these parameters to decrypt the session.
	 */
	private CryptoParameters encSessionParams;
	/**
	 * Set only by the one-argument constructor; cryptoProcess reads its AES key, IV and public
	 * key.
	 */
	private CryptoParameters cryptParams;

	@Override
	public String getID() {
		String id = null;
		try {
			id = jmessage.getString(Struct.ID);
		} catch (JSONException e) {
		}
		return id;
	}

	@Override
	public AbstractJMessage parseResponse(String response) {
		// Passes the session parameters along because the response cannot decrypt its session
		// field without them.
		return new LoginResponse(response, getEncSessionParams());
	}



	public LoginRequest() {
		try {
			setEncSessionParams(CryptoParameters.buildRandom());
			jmessage.put(Struct.ACTION, ACTION_VALUE);
			jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
			jmessage.put(Struct.PUB, getEncSessionParams().getPublicAsJSONObject());
			setLocale();
			setGMT();
		} catch (JSONException error) {
			error.printStackTrace();
		}
	}

	public LoginRequest(CryptoParameters cp) {
		this.cryptParams = cp;
		try {
			setEncSessionParams(CryptoParameters.buildRandom());
			jmessage.put(Struct.ACTION, ACTION_VALUE);
			jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
			jmessage.put(Struct.PUB, getEncSessionParams().getPublicAsJSONObject());

			setLocale();
			setGMT();
		} catch (JSONException error) {
		}
	}

	public void setPassword(String password) {
		JCipher ePassword;
		try {
			// The hash string is turned into UTF-8 bytes before encryption. If cryptoProcess
			// returns null, the getJSONObject call throws, the catch absorbs it, and no password
			// key is added.
			ePassword = cryptoProcess(Crypto.sha256(password).getBytes(FORMAT));
			jmessage.put(Struct.PASSWORD, ePassword.getJSONObject());

		} catch (Exception e) {
		}
	}

	/**
	 * Uses hybrid encryption: the hex-encoded AES key is encrypted with the public key, giving the
	 * M1X, M1Y and M2 parts, and the plaintext is AES-encrypted with the same key and IV. The IV
	 * and the ciphertext both go out as lowercase hex, and any exception makes the method return
	 * null.
	 */
	private JCipher cryptoProcess(byte[] plaintext) {
		JCipher cipher = null;
		try {

			byte[] aesKey = cryptParams.getAESKey();
			byte[] iv = cryptParams.getIV();
			Log.d("Security using", "encryptionProcess this.cryptParams: " + cryptParams.getPublicJSONKey());
			JCMessage jKey = encryptionAESKey(cryptParams.getPublicJSONKey(), aesKey);
			Log.d("Security using", "encryptionProcess jKey: " + jKey);
			String ciphertext = Crypto.bytesToHex(Crypto.encrypt(plaintext,aesKey,iv));
			Log.d("Security using", "encryptionProcess ciphertext: " + ciphertext);
			cipher = new JCipher();
			cipher.setM1X(jKey.getM1X());
			cipher.setM1Y(jKey.getM1Y());
			cipher.setM2(jKey.getM2());
			cipher.setIV(Crypto.bytesToHex(iv).toLowerCase());
			cipher.setMessage(ciphertext.toLowerCase());
			Log.d("Security using","encryptionProcess opponentMess: "+cipher.toString());
		} catch (Exception e) {
			Log.d("Security using","encryptionProcess error: "+e);
		}
		return cipher;
	}

	public void setLocale() {
		try {
			jmessage.put("locale" , Utils.getLocale());
		} catch (Exception e) {
		}
	}

	public void setGMT() {
		try {
			jmessage.put("gmt", Utils.getGMT());
		} catch (Exception e) {
		}
	}

	private JCMessage encryptionAESKey(String pubKey, byte[] aesKey) {
		String encodedKey = Hex.toHexString(aesKey);
		String encryptedAESKey = Crypto.encryptionEC(pubKey, encodedKey);
		return new JCMessage(encryptedAESKey);
	}

	public CryptoParameters getEncSessionParams() {
		return encSessionParams;
	}

	private void setEncSessionParams(CryptoParameters encSessionParams) {
		this.encSessionParams = encSessionParams;
	}

}
