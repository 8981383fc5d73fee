/*
 * Holds one device's record as parsed JSON and exposes each field through a getter that returns a
 * fallback when the key is missing or parsing failed. The device UID is not read from the JSON; it
 * is kept in its own field and set by the caller, as GetDevicesResponse does with each map key.
 * The "datetime" value is read once at construction and drives the ordering used by compareTo,
 * which sorts newest first when the strings sort lexically.
 */
package im.sum.data_types.api.devices;

import im.sum.utils.Log;

import org.json.JSONObject;

public class DeviceData implements Comparable<DeviceData> {

    /**
     * Fallback returned by getDeviceName when "name" is absent or unreadable.
     */
    private final String NONAME = "No device name";
    private String deviceUID;
    private JSONObject jData;
    private String dateTime;

    public DeviceData() {
        jData = new JSONObject();
    }

    /**
     * If data is not valid JSON, jData and dateTime stay null. Each JSON getter then hits an
     * exception that its own catch swallows, so it returns its default, and setPush does nothing.
     */
    public DeviceData(String data) {

        try {
            Log.d("DeviceData", "data: " + data);
            jData = new JSONObject(data);
            // Cached here for compareTo only. Later changes made through setPush never touch it,
            // and a missing key leaves it null while jData keeps the parsed object.
            dateTime = jData.getString("datetime");
        } catch (Exception e) {

        }
    }


    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getDeviceName() {
        String value = NONAME;
        try {
            value = jData.getString("name");
        } catch (Exception e) {

        }
        return value;
    }

    public String getIP() {
        String value = null;
        try {
            value = jData.getString("ip");
        } catch (Exception e) {

        }
        return value;
    }

    public String getPUSHUID() {
        String value = null;
        try {
            value = jData.getString("pushuid");
        } catch (Exception e) {

        }
        return value;
    }

    public String getCurrentPushUID() {
        String value = null;
        try {
            value = jData.getString("currentpushuid");
        } catch (Exception e) {

        }
        return value;
    }

    public String getOsVersion() {
        String value = null;
        try {
            value = jData.getString("osversion");
        } catch (Exception e) {

        }
        return value;
    }

    public String getType() {
        String value = null;
        try {
            value = jData.getString("type");
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * "push" is stored as text, and only the exact, case-sensitive string "true" counts as
     * enabled. A missing key or unreadable data gives false.
     */
    public boolean isPushEnabled() {
        boolean pushEnabled = false;
        try {
            pushEnabled = jData.getString("push").contentEquals("true");
        } catch (Exception e) {

        }
        return pushEnabled;
    }

    /**
     * Unlike the other getters, this falls back to the four-letter string "null" rather than a
     * null reference, so callers always get text.
     */
    public String getRawPushEnabled() {
        String value = "null";
        try {
            value = jData.getString("push");
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Defaults to true when the key is missing, so a record without "enabled" counts as enabled.
     * Boolean.valueOf ignores case, so "TRUE" gives true and any other text gives false.
     */
    public boolean isEnabled() {
        boolean enabled = true;
        try {
            enabled = Boolean.valueOf(jData.getString("enabled"));
        } catch (Exception e) {

        }
        return enabled;
    }

    public String getDateTime() {
        String value = null;
        try {
            value = jData.getString("datetime");
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Written as the text "true" or "false" so that isPushEnabled and getRawPushEnabled read back
     * the same form.
     */
    public void setPush(boolean enabled) {
        try {
            jData.put("push", Boolean.toString(enabled));
        } catch (Exception e) {

        }
    }

    @Override
    public String toString() {
        return jData.toString();
    }

    /**
     * The arguments are reversed, which puts larger strings first. For example, mine "b" and
     * theirs "a" gives "a".compareToIgnoreCase("b") < 0, so this device sorts first. A null
     * datetime becomes "" and sorts after every non-empty value.
     */
    @Override
    public int compareTo(DeviceData another) {
        String mine = dateTime == null ? "" : dateTime;
        String theirs = another.dateTime == null ? "" : another.dateTime;
        return theirs.compareToIgnoreCase(mine);
    }
}
