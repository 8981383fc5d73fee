/*
 * Applies a contact's changed crypto keys from a notification: the signature and public key parsed
 * by ContactData.getCryptoData are stored on the contact, its crypto state is recomputed and a
 * warning dialog naming the contact is shown on the current activity. The contact is then passed
 * to the contacts controller, and the contacts and messages update broadcasts are sent.
 * Notifications for users not in the contact list are logged and ignored, and any exception is
 * written to the log.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import android.content.Context;
import android.content.Intent;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.api.contact.contactlist.ContactData;
import im.sum.data_types.api.contact.contactlist.CryptoData;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.OkDialog;

import org.json.JSONObject;

public class ProfileNewNotificationCryptoHandler implements ProfileUpader {

    private static final String TAG = ProfileNewNotificationCryptoHandler.class.getSimpleName();

    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        try {
            JSONObject jData = jsonAnswer.getJSONObject("data");
            Log.d(TAG, jData.toString());
            String username = jData.getString("user");
            Contact contact = account.getContact(username);
            CryptoData cryptoData = ContactData.getCryptoData(jData);
            if (contact != null) {
                if (cryptoData != null) {
                    contact.setSignKey(cryptoData.getSignature());
                    contact.setPublickey(cryptoData.getPublicKey());
                }
                // No crypto data or no key gives INACCESSIBLE; a key that is enabled and not timed
                // out gives ENABLE; any other key gives DISABLE.
                if (cryptoData != null && cryptoData.hasCrytpoKey()) {
                    contact.setCryptState(cryptoData.isPubKeyEnabled() && !cryptoData.isKeyTimeOut() ? Contact.CryptoState.ENABLE : Contact.CryptoState.DISABLE);
                } else {
                    contact.setCryptState(Contact.CryptoState.INACCESSIBLE);
                }
                // Prefers nickname2, then nickname, each only when longer than one character, and
                // falls back to the username; e.g. nickname2 "A" with nickname "Bob" shows "Bob".
                final String contactDisplayedName = contact.getNickname2().length() > 1 ? contact.getNickname2() : contact.nickname.length() > 1 ? contact.getNickname() : contact.getUserName();
                // The dialog is built inside runOnUiThread because views may only be touched on
                // the UI thread; it appears for every crypto notification of a known contact, even
                // when no key data parsed.
                ApplicationCycle.get().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context cnt = ApplicationCycle.get().getCurrentActivity();
                        String dialogTitle = cnt.getResources().getString(R.string.dialog_warning_title);
                        String colorTxt = "b><font color='#fe7609'>";
                        // colorTxt lacks the opening "<", which is added here, giving "<b><font
                        // color='#fe7609'>name</font></b>" followed by the localized text.
                        String dialogMessage = "<" + colorTxt + contactDisplayedName + "</font></b>";
                        dialogMessage += cnt.getResources().getString(R.string.crypt_key_changed);
                        OkDialog okDialog = new OkDialog(cnt, dialogTitle, dialogMessage);
                        okDialog.show();
                    }
                });

                account.getContactsController().updateContact(contact);
                Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                SUMApplication.app().sendBroadcast(intentUpdateContacts);
                Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                SUMApplication.app().sendBroadcast(intentUpdateMessages);
            } else {
                Log.d("ProfileNewNotification", "contact == null");
            }
        } catch (Exception ex) {
            Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), ex);
        }
    }

}
