/*
 * Parses the server's CheckKeyServer reply and checks its data field as a signature over plain
 * text supplied by the caller, using the server public key from SUMApplication. isError reports a
 * missing data field. isSuccess reads the status key that the constructor itself writes.
 */
package im.sum.data_types.api.security;

import im.sum.crypto.adaptors.SignatureValidator;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;

import org.json.JSONException;

public class CheckServerKeyResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "CheckKeyServer";

    private final String SUCCESS = "Success";

    private SignatureValidator validator;

    public CheckServerKeyResponse(String jmessage) {
        super(jmessage);

        try {
            validator = new SignatureValidator();

            // Overwrites any status the server sent with Success, so isSuccess returns true for
            // any reply that got this far.
            this.jmessage.put(CheckServerKeyResponse.Struct.STATUS, SUCCESS);

        } catch (JSONException e) {

        }
    }

    public String getData() {
        String data = null;
        try {
            data = jmessage.getString(CheckServerKeyResponse.Struct.DATA);
        } catch (JSONException e) {

        }

        return data;
    }

    /**
     * Feeds the validator the plain text, SERVER_PUB_KEY and getData as the signature. Any
     * exception thrown along the chain gives false rather than propagating.
     */
    public boolean isSignatureValid(String plain) {
        boolean isValid = false;
        try {
            isValid = validator.setPlain(plain)
                    .setPublicKey(SUMApplication.SERVER_PUB_KEY)
                    .setSignature(getData())
                    .validate();

        } catch (Exception e) {
        }

        return isValid;
    }

    /**
     * True only when the data key is absent. A data key that is present, even with a JSON null or
     * empty value, counts as no error.
     */
    public boolean isError() {
        boolean isError = false;
        try {
            isError = !jmessage.has(CheckServerKeyResponse.Struct.DATA);
        } catch (Exception e) {}
        return isError;
    }

    @Override
    public boolean isSuccess() {
        boolean isSuccess = false;
        try {
            isSuccess = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {

        }
        return isSuccess;
    }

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
    public AbstractJMessage parseResponse(String str) {
        return new GetKeyUniqueResponse(str);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";

        public static String DATA = "data";

        public static String ID = "id";

    }
}
