/*
 * Holds the user's own profile as eight strings, each starting as "". parseJSONObject overwrites
 * all eight at once from the keys firstname, lastname, dateofbirth, phone, mail, address, about
 * and nickname. It returns this so a new Profile can be parsed in one expression. The setters
 * store whatever they are given, null included, so a getter can return null after a setter has
 * stored null.
 */
package im.sum.data_types;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The own profile, filled from the "data" of a Profile/Get reply. Keys as in SetProfileRequest;
 * a missing key reads as "", so no getter returns null after parsing.
 */
public class Profile {

    private String firstName = "";
    private String lastName = "";
    private String dateBirdth = "";
    private String phone = "";
    private String email = "";
    private String address = "";
    private String about = "";
    private String nickname = "";

    /**
     * Fills this profile from the JSON text and returns it; missing or unparsable text leaves it
     * empty.
     */
    public Profile parseJSONObject(String json) {
        // Null text leaves every field as it was. That means earlier setter values survive, not
        // only the initial "".
        if (json == null) {
            return this;
        }
        try {
            // If the text does not parse, the exception is thrown here before any field is
            // assigned, so all fields keep their previous values. optString never throws, so once
            // parsing succeeds, every field is replaced and a missing key becomes "".
            JSONObject data = new JSONObject(json);
            firstName = data.optString("firstname", "");
            lastName = data.optString("lastname", "");
            dateBirdth = data.optString("dateofbirth", "");
            phone = data.optString("phone", "");
            // The server key for the email is "mail", not "email".
            email = data.optString("mail", "");
            address = data.optString("address", "");
            about = data.optString("about", "");
            nickname = data.optString("nickname", "");
        } catch (JSONException ignored) {
        }
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDateBirdth() {
        return dateBirdth;
    }

    public void setDateBirdth(String dateBirdth) {
        this.dateBirdth = dateBirdth;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
