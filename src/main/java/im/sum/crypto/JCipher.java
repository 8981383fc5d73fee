/*
 * Wraps a JSONObject carrying an encrypted payload: the EC cryptogram parts m1x, m1y and m2, an
 * IV, a message, a destination, and the length fields clen and slen. Setters lower-case text
 * before storing it. Getters return null, or -1 for slen, when a key is missing, and JSON failures
 * are logged through Log and usually Utils.writeLog rather than thrown. CryptoParameters builds
 * one from an encrypted AES key and attaches the IV, and getAESKey and getIVArray turn one back
 * into raw key and IV bytes through Crypto.
 */
package im.sum.crypto;

import im.sum.chat.Utils;
import im.sum.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class JCipher {

    /**
     * The prefix string lives in value, which toString does not return.
     */
    public enum Owner {
        OPPONENT("opponent."), OWN("own.");

        String value;

        Owner(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    private JSONObject jsonObject;
    private Owner owner;

    public JCipher(Owner keyOwner) {
        owner = keyOwner;
        jsonObject = new JSONObject();
    }

    /**
     * On malformed JSON this starts from an empty object and logs the failure instead of throwing.
     */
    public JCipher(String jKey) {
        try {
            this.owner = owner;
            jsonObject = new JSONObject(jKey);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }

    public JCipher() {
        owner = Owner.OPPONENT;
        jsonObject = new JSONObject();
    }

    public void setCLEN(int clen) {
        try {
            // Stored as a decimal string rather than a JSON number; slen is stored and parsed back
            // the same way.
            jsonObject.put("clen", Integer.toString(clen));
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }

    public int getSLEN() {
        // -1 marks a missing slen. A present but non-numeric value throws NumberFormatException,
        // which the JSONException handler does not catch.
        int slen = -1;
        String s;
        try {
            s = jsonObject.getString("slen");
            slen = Integer.parseInt(s);
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            // The logged line number comes from index 2 of the current thread's stack trace.
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        return slen;
    }

    public void setSLEN(int slen) {
        try {
            jsonObject.put("slen", Integer.toString(slen));
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }


    public void setDestination(String destination) {
        try {
            jsonObject.put("destination", destination);
        } catch (org.json.JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }

    public String getM1X() {
        String s = null;
        try {
            s = jsonObject.getString("m1x");
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext, JSON: " + jsonObject.toString()
                    + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        return s;
    }

    public void setM1X(String m1x) {
        try {
            // Stored lower-cased, as are m1y, m2, message and iv. A null argument throws
            // NullPointerException from toLowerCase.
            jsonObject.put("m1x", m1x.toLowerCase());
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext, linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }

    public String getM1Y() {
        String s = null;
        try {
            s = jsonObject.getString("m1y");
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext, JSON: " + jsonObject.toString()
                    + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        return s;
    }

    public void setM1Y(String m1y) {
        try {
            jsonObject.put("m1y", m1y.toLowerCase());
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }

    public String getM2() {
        String s = null;
        try {
            s = jsonObject.getString("m2");
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext, JSON: " + jsonObject.toString()
                    + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        return s;
    }

    public void setM2(String m2) {
        try {
            jsonObject.put("m2", m2.toLowerCase());
        } catch (JSONException e) {
            // Unlike the other setters, a failure here goes only to Log.d.
            Log.d("JSONException", e.getMessage());
        }
    }

    public String getMessage() {
        String s = null;
        try {
            s = jsonObject.getString("message");
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        return s;
    }

    public void setMessage(String message) {
        try {
            // Lower-cased like the hex fields, so getMessage returns the lower-case form.
            jsonObject.put("message", message.toLowerCase());
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }

    public String getIV() {
        String s = null;
        try {
            s = jsonObject.getString("iv");
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        return s;
    }

    public void setIV(String IV) {
        try {
            jsonObject.put("iv", IV.toLowerCase());
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage());
            Utils.writeLog("error: JCiphertext linenumber: "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }


    /**
     * Utils
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }

    public JSONObject getJSONObject() {
        // Returns the live object, so changes made through it show in toString and the getters.
        return jsonObject;
    }

    public byte[] getAESKey(CryptoParameters ownCryptoParameters) {
        // Hands this cipher and the holder's own parameters to Crypto.decriptionAESKey to get the
        // raw AES key bytes.
        return Crypto.decriptionAESKey(this, ownCryptoParameters);
    }

    public byte[] getIVArray() {
        byte[] result = null;
        try {
            // Any exception during the hex conversion is swallowed and leaves the result null.
            result = Crypto.hexStringToByteArray(getIV());
        } catch (Exception e) {
        }
        return result;
    }
}
