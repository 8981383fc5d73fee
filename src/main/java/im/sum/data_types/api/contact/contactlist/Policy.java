/*
 * Holds a contact's messaging policy as a JSON object of flags and values. Getters default to
 * false or null when a key is missing, and setters write straight into the object, which
 * getJSONObject exposes. It extends AbstractJMessage, but its getID and parseResponse return null.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class Policy extends AbstractJMessage {

  private JSONObject jProfile;

  public Policy() {
    jProfile = new JSONObject();
  }

  public Policy(String Data) {
    try
    {
      this.jProfile = new JSONObject(Data);
    } catch (JSONException e) {}
  }

  public boolean isHistoryDisabled() {
    boolean s = false;
    try {
      s = jProfile.getBoolean("policyhistorydisabled");
    } catch (JSONException e) {}

    return s;
  }

  /**
   * Stores the flag as the string "true" or "false"; org.json's getBoolean accepts these strings,
   * so isHistoryDisabled reads the value back.
   */
  public void setHistoryDisabled(boolean Status) {
    try {
      jProfile.put("policyhistorydisabled", Boolean.toString(Status));

    } catch (JSONException e) {}
  }

  public boolean isReplaceNickname() {
    boolean s = false;
    try {
      s = jProfile.getBoolean("policyreplacenickname");
    } catch (JSONException e) {}
    return s;
  }

  public void setReplaceNickname(boolean Status) {
    try {
      jProfile.put("policyreplacenickname", Boolean.toString(Status));

    } catch (JSONException e) {}
  }

  public String getDisplayMessages() {
    String s = null;
    try {
      s = jProfile.getString("policydisplaymessages");
    } catch (JSONException e) {}
    return s;
  }

  public void setDisplayMessages(String Status) {
    try {
      jProfile.put("policydisplaymessages", Status);
    } catch (JSONException e) {}
  }
  /**
   * Only written here; no getter in this class reads "policyforcep2pmessages" or
   * "policyforcep2pfiles".
   */
  public void setForceP2PMessages(String Status) {
    try {
      jProfile.put("policyforcep2pmessages", Status);
    } catch (JSONException e) {}
  }
  public void setForceP2PFiles(String Status) {
    try {
      jProfile.put("policyforcep2pfiles", Status);
    } catch (JSONException e) {}
  }

  /**
   * Returns the live object, so changes made through it show up in the getters.
   */
  public Object getJSONObject() {
    return jProfile;
  }

  @Override
  public String getID() {
    return null;
  }

  @Override
  public AbstractJMessage parseResponse(String data) {
    return null;
  }
}
