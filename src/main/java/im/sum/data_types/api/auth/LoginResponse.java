/*
 * Wraps the server's reply to the login request and decrypts the session it carries, using the
 * session parameters created by LoginRequest. parseResponse and the two-argument constructor keep
 * those parameters, while the no-argument constructor leaves them null and only sets action and
 * subaction. Status, id and ban time are read straight from the JSON, and missing keys give false,
 * null or 0.
 */
package im.sum.data_types.api.auth;

import im.sum.crypto.CryptoParameters;
import im.sum.crypto.adaptors.DecryptHelper;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class LoginResponse extends AbstractJMessage {

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String COMMENT = "comment";
        public static String SESSION = "session";
        public static String ID = "id";
        public static String TIME = "time";
    }

    private final String ACTION_VALUE = "Login";
    private final String SUBACTION_VALUE = "Login";

    private final String SUCCESS = "Success";
    private final String EXIST ="Exist";

    private CryptoParameters encSessionParams;
    private DecryptHelper decryptor = new DecryptHelper();
    private String session;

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
        return new LoginResponse(response, encSessionParams);
    }

    /**
     * Decrypts on the first call and caches the result in session, so later calls skip decryption.
     * If the session key is missing, nothing is cached and the next call tries again.
     */
    public String getSession(){
        if (session != null) {
            return session;
        } else {
            String result = null;
            try {
                session = decryptor.privateParams(encSessionParams).cipherText(jmessage.getString(Struct.SESSION)).decrypt();
                result = session;
            } catch (JSONException error) {
            }
            return result;
        }
    }

    /**
     * Replaces the cached value, so getSession then returns it without decrypting.
     */
    public void setSession(String session){
        this.session = session;
    }


    public long getBanTime() {
        long result = 0;
        try {
            // The time value arrives as a string and is parsed as a long; 0 is returned when the
            // key is absent.
            result = Long.parseLong(jmessage.getString(Struct.TIME));
        } catch (JSONException error) {
        }
        return result;
    }

    @Override
    public boolean isSuccess() {
        boolean result = false;
        try {
            result = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException error) {
        }
        return result;
    }

    public LoginResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LoginResponse(String message, CryptoParameters encSessionParams) {
        super(message);
        this.encSessionParams = encSessionParams;
    }


}
