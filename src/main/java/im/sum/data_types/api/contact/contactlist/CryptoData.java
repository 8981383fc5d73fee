/*
 * Reads a contact's key material from JSON: the public key, its enabled flag, its end date and a
 * signature. Input that cannot be parsed becomes an empty object, so each getter then returns null
 * or false.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.chat.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoData {

  private JSONObject jProfile;

  public CryptoData() {
    jProfile = new JSONObject();
  }

  public CryptoData(String Data) {
    try
    {
      this.jProfile = new JSONObject(Data);
    } catch (JSONException e) {
      this.jProfile = new JSONObject();
    }
  }

  public String getPublicKey() {
    String s = null;
    try {
      s = jProfile.getString("publickey");
    } catch (JSONException e) {}
    return s;
  }

  /**
   * True only when "publickey" is present and longer than five characters.
   */
  public boolean hasCrytpoKey() {
    boolean s = false;
    try {
        if(jProfile.getString("publickey").length()>5) s=true;
    } catch (JSONException e) {}
    return s;
  }
  public boolean isPubKeyEnabled() {
    boolean s = false;
    try {
        s = jProfile.getBoolean("publickeyenabled");
    } catch (JSONException e) {}
    return s;
  }

  /**
   * Null when "publickeydateend" is missing or Utils.SERVER_DATE_FORMATTER cannot parse it.
   */
  public Date getPubEndKeyFormatted() {
    Date s = null;
    try {
      s = Utils.SERVER_DATE_FORMATTER.parse(jProfile.getString("publickeydateend"));
    } catch (Exception e) {}
      return s;
  }

/**
 * Compares the current time with the key's end date and is true when now is later.
 */
public boolean isKeyTimeOut() {
        Date key_end_date = getPubEndKeyFormatted();
        Date key_begin_data = new Date();
        return (key_begin_data.compareTo(key_end_date) == 1);
    }

    public String getSignature()
    {
        String s = null;
        try
        {
            s = jProfile.getString("sig");
        } catch (JSONException e) {}
        return s;
    }

}
