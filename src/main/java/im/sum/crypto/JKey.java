/*
 * Wraps a JSONObject for a public key with hex coordinates x and y, in the shape
 * EllipticCrypto.GetPublicAsJSON produces. New keys carry type "pub". The Builder fills a new key
 * in one chain, and isValid checks that both coordinates are present.
 */
package im.sum.crypto;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class JKey {
    private JSONObject jsonObject = new JSONObject();

    public JKey() {
        try {
            jsonObject.put("type", "pub");
        } catch (JSONException e) { }
    }

    /**
     * Replaces the whole object, so no type entry is added. On a parse error the empty object from
     * the field initializer stays.
     */
    public JKey(String key) {
        try {
            jsonObject = new JSONObject(key);
        } catch (JSONException e) { }
    }

    public static class Builder {
        private String x;
        private String y;

        public Builder setY(String value) {
            y = value;
            return this;
        }

        public Builder setX(String value) {
            x = value;
            return this;
        }

        public JKey build() {
            JKey jKey = new JKey();
            // org.json removes a key when put receives null, so an unset builder coordinate leaves
            // that key absent and makes isValid false.
            jKey.setX(x);
            jKey.setY(y);
            return jKey;
        }
    }

    public boolean isValid() {
        return !(getX() == null || getY() == null);
    }

    public String getX() {
        String s = null;
        try {
            s = jsonObject.getString("x");
        } catch (JSONException e) {}
        return s;
    }

    public void setX(String x) {
        try {
            jsonObject.put("x", x);
        } catch (JSONException e) {}
    }

    public String getY(){
        String s = null;
        try {
            s = jsonObject.getString("y");
        } catch (JSONException e) {}
        return s;
    }

    public void setY(String y) {
        try {
            jsonObject.put("y", y);
        } catch (JSONException e) { }
    }


    /**
     * Utils
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
