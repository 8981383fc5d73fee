/*
 * Encrypts an outgoing message off the UI thread and passes the finished request to a
 * MessageQueueControl callback instead of sending it. The text is AES-encrypted once with the
 * account's key and IV. That AES key is then wrapped twice, once for the account's own public key
 * and once for the current opponent's, so both sides get the same ciphertext with their own key
 * copy. Any failure makes the task return null, which onPostExecute drops.
 */
package im.sum.viewer.guiprocessing;

import android.os.AsyncTask;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.Contact;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.utils.Log;
import im.sum.viewer.messages.chatcomponents.messages.MessageQueueControl;

import java.nio.charset.Charset;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

public class EncryptGUIProcess {

    private Account account;
    private MessageQueueControl.EncryptionGUICallBack callBack;

    public EncryptGUIProcess(Account mAcc, MessageQueueControl.EncryptionGUICallBack mCallBack) {
        this.account = mAcc;
        this.callBack = mCallBack;
    }

    public void process(SendDataRequest mData) {
        new EncryptionTask().execute(mData);
    }

    /**
     * These fields hold per-run state: notify sets aesKey, iv and plaintext before encryptKey
     * reads them, so encryptKey must not run before notify. Each process call makes a new task, so
     * separate runs do not share these values.
     */
    class EncryptionTask extends AsyncTask<SendDataRequest, Void, SendDataRequest> {
        private JSONObject ownKey;
        private byte[] aesKey, iv, plaintext;
        private String ownMessage, opponentMessage;
        private JSONObject opponentKey;
        @Override
        protected SendDataRequest doInBackground(SendDataRequest... params) {
            SendDataRequest ms = getFirst(params);
            if (ms != null) {
                return notify(ms);
            }
            return null;
        }

        @Override
        protected void onPostExecute(SendDataRequest mm) {
            // A failed encryption gives null, which must not be queued.
            if (mm != null) {
                callBack.finish(mm);
            }
        }

        /**
         * Returns null for an empty argument array, because the index error is caught.
         */
        private SendDataRequest getFirst(SendDataRequest[] params) {
            SendDataRequest ms = null;
            try {
                ms = params[0];
            } catch (Exception e) {
            }
            return ms;
        }

        public SendDataRequest notify(SendDataRequest obj) {
            try {
                CryptoParameters cryptParams = account.getCryptParams();
                String opponentPubKey = getPubKey(account);
                if (opponentPubKey != null) {
                    this.aesKey = cryptParams.getAESKey();
                    this.iv = cryptParams.getIV();
                    plaintext = obj.getData().getMy().getMessage().getBytes(Charset.forName("UTF-8"));

                    opponentMessage = Crypto.bytesToHex(Crypto.encrypt(plaintext, aesKey, iv));

                    // This round-trip check is only logged; if decrypt throws, the catch below
                    // turns the whole run into a null result.
                    byte[] test = Crypto.decrypt(Crypto.hexStringToByteArray(opponentMessage), aesKey, iv);
                    Log.d("TestCrypto", "decrypted length: " + test.length);

                    // One ciphertext serves both parties; only the wrapped key differs.
                    ownMessage = opponentMessage;
                    ownKey = encryptKey(cryptParams.getPublicJSONKey());
                    opponentKey = encryptKey(opponentPubKey);
                    // If either key copy cannot be wrapped, null is returned and onPostExecute
                    // skips it, so a request with one missing key block is never queued.
                    if (ownKey == null || opponentKey == null) {
                        return null;
                    }

                    SendData mData = obj.getData();
                    mData.setEncrypted(true);
                    mData.setMy(ownKey, ownMessage);
                    mData.setOpponent(opponentKey, opponentMessage);

                    obj.setData(mData);
                }
            } catch (Exception e) {
                Log.d("Security using", "encryptionProcess error: " + e);
                return null;
            }
            return obj;
        }


        protected JCMessage encryptionAESKey(String pubKey, byte[] aesKey) {
            String encodedKey = Hex.toHexString(aesKey);
            String encryptedAESKey = Crypto.encryptionEC(pubKey, encodedKey);
            return new JCMessage(encryptedAESKey);
        }

        /**
         * Builds the key block for one recipient from the wrapped AES key's M1X, M1Y and M2 parts,
         * the hex IV, and the plaintext byte length as both CLEN and SLEN. For example, "héllo"
         * gives 6 for each, because é takes two UTF-8 bytes. Any exception yields null.
         */
        private JSONObject encryptKey(String pubKey) {
            JSONObject jsonObject;
            try {
                JCMessage jKey = encryptionAESKey(pubKey, aesKey);

                JCipher oppKey = new JCipher();

                oppKey.setM1X(jKey.getM1X());
                oppKey.setM1Y(jKey.getM1Y());
                oppKey.setM2(jKey.getM2());
                oppKey.setIV(Crypto.bytesToHex(iv));
                oppKey.setCLEN(plaintext.length);
                oppKey.setSLEN(plaintext.length);

                jsonObject = oppKey.getJSONObject();
            } catch (Exception e) {
                Log.d("Security using", "encryptionProcess error: " + e);
                jsonObject = null;
            }
            return jsonObject;
        }

        /**
         * Looks up the current opponent's login in the account's contacts and returns that
         * contact's stored public key JSON, or null when no such contact exists.
         */
        protected String getPubKey(Account account) {
            Opponents.Opponent uInfo = account.getOpponents().getCurrentOpponent();
            Contact opponent = account.getContact(uInfo.getLogin());
            String pubKey = null;

            if (opponent != null) {
                try {
                    Log.d("Security using", "Opponent PublicKey(JSON):" + opponent.publickey);
                    pubKey = opponent.publickey;
                } catch (Exception e) {
                }
            }
            return pubKey;
        }
    }
}
