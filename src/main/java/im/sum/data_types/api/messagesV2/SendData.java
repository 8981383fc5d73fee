/*
 * Builds and reads the JSON body carried inside a chat SendData request. It is a single JSONObject
 * holding "type", "hidden", "encrypted", an optional "filename", and two parallel entries "my" and
 * "opponent", each an object with a "key" and a "message". Every setter writes straight into that
 * one object and replaces any earlier value under the same name, so the last call for a field
 * wins. Exceptions inside the setters are swallowed, so a failed write leaves the object as it
 * was. MessPair reads one side's entry back out from text.
 */
package im.sum.data_types.api.messagesV2;

import org.json.JSONException;
import org.json.JSONObject;

public class SendData {

    /**
     * The same instance is placed under "key" by several setters and by every default-constructed
     * payload, so anything put into it would appear in all of them at once.
     */
    public static final JSONObject EMPTY = new JSONObject();

    private JSONObject jData;

    /**
     * Fills in the defaults a fresh payload carries: hidden and encrypted as the strings "false",
     * type "message", and both sides with an empty key and an empty message object. In org.json,
     * putting null removes a key, so a fresh payload has no "filename" entry at all.
     */
    public SendData() {
        jData = new JSONObject();
        setHidden(false);
        setEncrypted(false);
        setType("message");
        setFileName(null);
        setMy(EMPTY, EMPTY);
        setOpponent(EMPTY, EMPTY);
    }

    /**
     * Parses received payload text; if parsing fails the exception is dropped and jData stays
     * null.
     */
    public SendData(String data) {
        try {
            jData = new JSONObject(data);
        } catch (Exception e) {
        }
    }

    public JSONObject getJSONObject() {
        return this.jData;
    }

    /**
     * Wraps the text as the message under the shared empty key, so setMy("hi") gives "my": {"key":
     * {}, "message": "hi"}.
     */
    public void setMy(String my) {
        setMy(SendData.EMPTY, my);
    }

    public void setMy(JSONObject key, JSONObject message) {
        try {
            JSONObject jmy = new JSONObject();
            jmy.put("key", key);
            jmy.put("message", message);
            jData.put("my", jmy);
        } catch (Exception e) {
        }
    }

    public void setMy(JSONObject key, String message) {
        try {
            JSONObject jmy = new JSONObject();
            jmy.put("key", key);
            jmy.put("message", message);
            jData.put("my", jmy);
        } catch (Exception e) {
        }
    }

    public void setOpponent(String opponent) {
        setOpponent(SendData.EMPTY, opponent);
    }

    public void setOpponent(JSONObject key, JSONObject message) {
        try {
            JSONObject jmy = new JSONObject();
            jmy.put("key", key);
            jmy.put("message", message);
            jData.put("opponent", jmy);
        } catch (Exception e) {
        }
    }

    public void setOpponent(JSONObject key, String message) {
        try {
            JSONObject jopponent = new JSONObject();
            jopponent.put("key", key);
            jopponent.put("message", message);
            jData.put("opponent", jopponent);
        } catch (Exception e) {
        }
    }

    public void setHidden(boolean isHidden) {
        try {
            jData.put("hidden", Boolean.toString(isHidden));
        } catch (Exception e) {
        }
    }

    public void setEncrypted(boolean isEncrypted) {
        try {
            jData.put("encrypted", Boolean.toString(isEncrypted));
        } catch (Exception e) {
        }
    }

    public void setFileName(String filename) {
        try {
            jData.put("filename", filename);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the "my" entry as text and parses it into a MessPair; returns null if the entry is
     * missing or cannot be read.
     */
    public MessPair getMy() {
        MessPair my = null;
        try {
            my = new MessPair(jData.getString("my"));
        } catch (Exception e) {
        }
        return my;
    }

    public void setMy(JSONObject message) {
        try {
            JSONObject jmy = new JSONObject();
            jmy.put("key", EMPTY);
            jmy.put("message", message);
            jData.put("my", jmy);
        } catch (Exception e) {
        }
    }

    /**
     * Builds one {"direction": owner} object and makes it the message of both sides, each with the
     * empty key, replacing whatever "my" and "opponent" held before. For owner "me", both entries
     * become {"key": {}, "message": {"direction": "me"}}.
     */
    public void setDirection(String owner) {
        try {
            JSONObject object = new JSONObject();
            object.put("direction", owner);
            setMy(object);
            setOpponent(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOpponent(JSONObject message) {
        try {
            JSONObject jopponent = new JSONObject();
            jopponent.put("key", EMPTY);
            jopponent.put("message", message);
            jData.put("opponent", jopponent);
        } catch (Exception e) {
        }
    }

    public void setType(String type) {
        try {
            jData.put("type", type);
        } catch (Exception e) {
        }
    }

    @Override
    public String toString() {
        return jData.toString();
    }

    /**
     * Resets "my" to an empty key and an empty message object; the signal factories in
     * SendDataRequest call this and setOpponent() after setType.
     */
    public void setMy() {
        setMy(new JSONObject());
    }

    public void setOpponent() {
        setOpponent(new JSONObject());
    }

    /**
     * Holds one side's {"key", "message"} object parsed from text; getMessage returns null when
     * "message" cannot be read as a string.
     */
    public class MessPair {
        private final String KEY = "key";
        private final String MESSAGE = "message";

        private JSONObject jPair;

        public MessPair(String json) {
            try {
                jPair = new JSONObject(json);
            } catch (JSONException e) {
            }
        }

        public String getMessage() {
            String message = null;
            try {
                message = jPair.getString(MESSAGE);
            } catch (JSONException e) {
            }
            return message;
        }
    }
}
