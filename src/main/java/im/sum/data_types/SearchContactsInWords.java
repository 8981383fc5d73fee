/*
 * Flattens one contact's ContactData and its profile into public string fields for search display.
 * The login is supplied by the caller rather than read from the data. The constructor does not
 * fill the avatar or the key-presence flag; they are set afterwards through their setters.
 */
package im.sum.data_types;

import android.graphics.drawable.Drawable;

import im.sum.data_types.api.contact.contactlist.ContactData;

public class SearchContactsInWords {

    public String login;
    public Drawable avatar;
    public String aboutme;
    public String status;
    public String firstname;
    public String lastname;
    public String dateofbirth;
    public String phone;
    public String mail;
    public String address;
    public String nickname;
    public String statusmessage;
    private boolean isKeyPresent;


    /**
     * Status and status message come from ContactData itself, while every other copied value is
     * read from its profile through a separate getProfile call.
     */
    public SearchContactsInWords(ContactData contacData, String login) {


        this.login = login;
        aboutme = contacData.getProfile().getAbout();
        status = contacData.getStatus();
        firstname = contacData.getProfile().getFirstName();
        lastname = contacData.getProfile().getLastName();
        dateofbirth = contacData.getProfile().getBirthday();
        phone = contacData.getProfile().getPhone();
        mail = contacData.getProfile().getMail();
        address = contacData.getProfile().getAddress();
        nickname = contacData.getProfile().getNickname();
        statusmessage = contacData.getStatusMessage();

    }

    public String getLogin() {
        return login;
    }

    public boolean isKeyPresent() {
        return isKeyPresent;
    }

    public void setKeyPresent(boolean keyPresent) {
        isKeyPresent = keyPresent;
    }

    public Drawable getAvatar() { return avatar; }

    public void setAvatar(Drawable avatar) { this.avatar = avatar; }
}
