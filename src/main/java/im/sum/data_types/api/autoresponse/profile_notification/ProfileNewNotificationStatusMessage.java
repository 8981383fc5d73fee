/*
 * Stores a contact's new status message from the notification's "data" object, passes the contact
 * to the contacts controller and sends the contacts update broadcast. Unknown users and errors are
 * only logged.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import android.content.Intent;

import im.sum.data_types.Contact;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONObject;

public class ProfileNewNotificationStatusMessage implements ProfileUpader {
    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        try {

            JSONObject data = jsonAnswer.getJSONObject("data");
            String username = data.getString("user");
            String statusmessage = data.getString("statusmessage");
            Contact contact = account.getContact(username);
            // An unknown user gets a warning and an early return, so no broadcast is sent.
            if (contact == null) {
                Log.w("ProfileNewNotificationStatusMessage", "Status message for unknown contact: " + username);
                return;
            }
            contact.setStatusmessage(statusmessage);
            account.getContactsController().updateContact(contact);
            // Only the contacts broadcast is sent here, not the messages broadcast sent by the
            // status and avatar handlers.
            Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
            SUMApplication.app().sendBroadcast(intentUpdateContacts);
        } catch (Exception ex) {
            Log.e("ProfileNewNotificationStatusMessage", "Failed to process status message notification", ex);
        }
    }
}
