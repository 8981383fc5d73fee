/*
 * Wraps a JSONObject holding an encrypted message's three hex fields m1x, m1y and m2, the same
 * keys EllipticCrypto writes in GetCryptogramAsJSON. Getters return null when a key is absent, and
 * setters drop JSON errors without reporting them.
 */
package im.sum.crypto;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class JCMessage {

    private JSONObject jsonObject;

    public JCMessage(){
        jsonObject = new JSONObject();
    }

    /**
     * On malformed input the stack trace is printed and nothing is assigned, so jsonObject stays
     * null.
     */
    public JCMessage(String jsonpattern){
        try {
            jsonObject = new JSONObject(jsonpattern);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getM1X(){
        String s = null;
        try {
            s = jsonObject.getString("m1x");
        } catch (JSONException e) {
        }
        return s;
    }
    public void setM1X(String m1x){
        try {
            jsonObject.put("m1x", m1x);
        } catch (JSONException e) {
        }
    }

    public String getM1Y(){
        String s = null;
        try {
            s = jsonObject.getString("m1y");
        } catch (JSONException e) {
        }
        return s;
    }
    public void setM1Y(String m1y){
        try {
            jsonObject.put("m1y", m1y);
        } catch (JSONException e) {
        }
    }


    public String getM2(){
        String s = null;
        try {
            s = jsonObject.getString("m2");
        } catch (JSONException e) {
        }
        return s;
    }

    public void setM2(String m2){
        try {
            jsonObject.put("m2", m2);
        } catch (JSONException e) {
        }
    }


    //////////
    //Utils //
    //////////
    @Override
    public String toString() {
        // The output has the shape EllipticCrypto.SetCryptogramAsJSON reads.
        return jsonObject.toString();
    }
}
