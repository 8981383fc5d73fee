/*
 * Builds a Crypto/CheckKeyServer request whose data field is 64 random hex characters, and names
 * CheckServerKeyResponse as the parser for the reply. getRandomValue returns the same string that
 * was sent.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;

public class CheckServerKey extends AbstractJMessage {

    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "CheckKeyServer";

    private String randomValue;

    public CheckServerKey() {
        try {
            randomValue = getRandomHexString(64);

            jmessage.put(CheckServerKey.Struct.ACTION, ACTION_VALUE);
            jmessage.put(CheckServerKey.Struct.SUBACTION, SUBACTION_VALUE);

            jmessage.put(CheckServerKey.Struct.DATA, randomValue);
        } catch (JSONException e) {

        }
    }

    public String getRandomValue() {
        return randomValue;
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String DATA = "data";

        public static String ID = "id";

    }

    /**
     * Returns null when the message has no id key.
     */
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
        return new CheckServerKeyResponse(str);
    }

    /**
     * Integer.toHexString drops leading zeros, so each nextInt adds 1 to 8 characters. The loop
     * runs until at least numchars are collected and the surplus is cut off; eight 8-character
     * chunks give exactly 64.
     */
    private String getRandomHexString(int numchars) {
        Random r = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        while (sb.length() < numchars) {
            sb.append(Integer.toHexString(r.nextInt()));
        }
        return sb.toString().substring(0, numchars);
    }
}
