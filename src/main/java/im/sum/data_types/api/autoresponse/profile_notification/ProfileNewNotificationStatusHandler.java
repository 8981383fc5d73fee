/*
 * Applies a known contact's new presence status from a notification's "data" object, also storing
 * the "statusdate" when the status is "offline". The contact is then passed to the contacts
 * controller, and the contacts and messages update broadcasts are sent. Unknown users are ignored,
 * and errors are logged.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import android.content.Intent;

import im.sum.data_types.Contact;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONObject;

public class ProfileNewNotificationStatusHandler implements ProfileUpader{
    private String TAG = ProfileNewNotificationStatusHandler.class.getSimpleName();

    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        try {

            JSONObject data = jsonAnswer.getJSONObject("data");
            String receivedUsername = data.getString("user");
            String receivedStatus = data.getString("status");
            Contact foundContact = account.getContact(receivedUsername);
            if (foundContact != null) {
                // The date is read only for "offline" and only when present; otherwise the contact
                // keeps its previous date.
                if(receivedStatus.contentEquals("offline")){
                    if(data.has("statusdate")){
                        String receivedStatusDate = data.getString("statusdate");
                        foundContact.setStatusDate(receivedStatusDate);
                    }
                }
                foundContact.setStatus(receivedStatus);
                // Called after both fields are set, so the controller receives the complete
                // update.
                account.getContactsController().updateContact(foundContact);
                Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                SUMApplication.app().sendBroadcast(intentUpdateContacts);
                Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                SUMApplication.app().sendBroadcast(intentUpdateMessages);
            }
        } catch (Exception ex) {
            Log.e(TAG,"Notification Error",ex);
        }
    }
}
