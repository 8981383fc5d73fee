/*
 * Parses the server's reply to a SetKey request and exposes its status, id, signed "data" value
 * and the end date of the public key. isSignatureValid checks that value against a plain text from
 * the caller, using the server public key held by SUMApplication. Its only constructor takes the
 * reply string and always creates the validator.
 */
package im.sum.data_types.api.auth.crypto;

import im.sum.chat.Utils;
import im.sum.crypto.adaptors.SignatureValidator;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SetKeyResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "SetKey";
    private final String SUCCESS = "Success";
    private final String KEY_SET = "KeySet";
    private SignatureValidator validator;


    /**
     * If json does not parse, the stack trace is printed and jmessage is left as the superclass
     * set it.
     */
    public SetKeyResponse(String json) {
        validator = new SignatureValidator();
        try {
            jmessage = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a "status" of exactly "Success"; a missing status prints the stack trace and
     * yields false.
     */
    public boolean isSuccess() {
        boolean result = false;
        try {
            result = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getID() {
        String result = null;
        try {
            result = jmessage.getString(Struct.ID);
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new SetKeyResponse(response);
    }

    /**
     * sign is the plain text; the signature is the reply's "data" string, or null if that field is
     * absent.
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
            result = jmessage.getString(Struct.DATA);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Reads "publickeydateend" and converts it with Utils.parseServerDate; returns null when the
     * field is missing.
     */
    public DateTime getSubscription() {
        DateTime result = null;
        try {
            result = Utils.parseServerDate(jmessage.getString("publickeydateend"));
        } catch (JSONException e) {
        }
        return result;
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String DATA = "data";
        public static String STATUS = "status";
    }
}
