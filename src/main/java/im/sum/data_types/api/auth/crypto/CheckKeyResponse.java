/*
 * Wraps the server's reply to a key check and reads its fields: status, comment, time, tries and a
 * signed "data" value. isSignatureValid passes that value, a plain text from the caller and the
 * server public key held by SUMApplication to a SignatureValidator. Each reader returns a default
 * (false, null or 0) when its field is missing or has the wrong type.
 */
package im.sum.data_types.api.auth.crypto;

import im.sum.crypto.adaptors.SignatureValidator;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONException;

public class CheckKeyResponse extends AbstractJMessage {
    /**
     * The server public key's x and y values joined end to end, computed once when the class
     * loads.
     */
    private static final String CHECKED_VALUE = SUMApplication.SERVER_PUB_KEY.getX() + SUMApplication.SERVER_PUB_KEY.getY();
    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "CheckKey";
    private final String SUCCESS = "Success";
    private SignatureValidator validator;

    /**
     * Only the string constructor creates the validator, so isSignatureValid needs an object built
     * from a reply string.
     */
    public CheckKeyResponse() {
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    public CheckKeyResponse(String str) {
        super(str);
        validator = new SignatureValidator();
    }

    public boolean isSuccess() {
        Boolean result = false;
        try {
            result = jmessage.getString("status").equals(SUCCESS);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * True only when "comment" equals "ConnectionError" ignoring case; the other comment checks
     * below compare case-sensitively.
     */
    public boolean isConnectionError() {
        boolean result = false;
        try {
            result = jmessage.getString("comment").equalsIgnoreCase("ConnectionError");
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public String getID() {
        String result = null;
        try {
            result = jmessage.getString("id");
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new CheckKeyResponse(response);
    }

    /**
     * sign is the plain text the server signed, and the signature comes from the reply's "data"
     * field. When that field is missing, a null signature is handed to the validator.
     */
    public boolean isSignatureValid(String sign) {
        Log.d("KeyVerifyBottomFragment", sign);
        boolean result = validator.setPlain(sign).setSignature(getSignature()).setPublicKey(SUMApplication.SERVER_PUB_KEY).validate();
        Log.d("KeyVerifyBottomFragment", validator.toString());

        return result;
    }

    private String getSignature() {
        String result = null;
        try {
            result = jmessage.getString("data");
        } catch (JSONException e) {
        }
        return result;
    }

    public String getComment() {
        String str = null;
        try {
            str = jmessage.get("comment").toString();
        } catch (JSONException e) {
        }
        return str;
    }

    public int getTime() {
        int sec = 0;
        try {
            sec = jmessage.getInt("time");
        } catch (JSONException e) {
        }
        return sec;
    }

    /**
     * Case-sensitive match of the comment against "TriesToBlock"; a missing comment gives false.
     */
    public boolean isTries() {
        boolean key = false;
        try {
            key = jmessage.get("comment").toString().equals("TriesToBlock");
        } catch (JSONException e) {
        }
        return key;
    }

    public int getTries() {
        int tries = 0;
        try {
            tries = jmessage.getInt("tries");
        } catch (JSONException e) {
        }
        return tries;
    }

    /**
     * Case-sensitive match of the comment against "Blocked"; a missing comment gives false.
     */
    public boolean isBlocked() {
        boolean key = false;
        try {
            key = jmessage.get("comment").toString().equals("Blocked");
        } catch (JSONException e) {
        }
        return key;
    }
}
