/*
 * Builds a signature as a JSON object tagged with type "sig" that holds the r and s components.
 * Each component is left-padded with zeros by formating before it is stored, and toString emits
 * the JSON text. JSON errors in the constructor and the setters are logged rather than thrown, so
 * the object stays usable with whatever keys were already set.
 */
package im.sum.crypto;

import im.sum.chat.Utils;
import im.sum.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSignature {

  private JSONObject jsonObject = new JSONObject();

  public JSignature() {
    try {
      jsonObject.put("type", "sig");
    } catch (JSONException e) {
      Log.d("JSONException", e.getMessage());
      Utils.writeLog(
          "error" + ": JSignature linenumber: " + Thread.currentThread().getStackTrace()[2]
              .getLineNumber(), e);
    }
  }

  public void setR(String R) {
    try {
      jsonObject.put("r", formating(R));
    } catch (JSONException e) {
      Log.d("JSONException", e.getMessage());
      Utils.writeLog(
          "error" + ": JSignature linenumber: " + Thread.currentThread().getStackTrace()[2]
              .getLineNumber(), e);
    }
  }

  public void setS(String S) {
    try {
      jsonObject.put("s", formating(S));
    } catch (JSONException e) {
      Log.d("JSONException", e.getMessage());
      Utils.writeLog(
          "error" + ": JSignature linenumber: " + Thread.currentThread().getStackTrace()[2]
              .getLineNumber(), e);
    }
  }

  @Override
  public String toString() {
    return jsonObject.toString();
  }

  /**
   * Prepends '0' until the length is a multiple of 64, so 62 hex digits become 64 and 65 become
   * 128. An empty string stays empty, and a null value throws.
   */
  public String formating(String value) {
    if (value.length() % 64 != 0) {
      while (value.length() % 64 != 0) {
        value = "0" + value;
        System.out.println(value);
      }
    }
    return value;
  }
}
