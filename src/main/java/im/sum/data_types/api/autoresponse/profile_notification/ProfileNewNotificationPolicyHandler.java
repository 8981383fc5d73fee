/*
 * Applies a contact's changed policy from a notification: the new Policy is compared with the
 * contact's old one to pick a warning text and event type, then replaces it, and the history flag
 * is mirrored into myPolicy. Afterwards the contact goes to the contacts controller, and the
 * policy, contacts and messages broadcasts are sent. When a warning text was built, a
 * ProfileNotificationEvent is queued with DialogNotificationHandler. Errors are written to the
 * log.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import android.content.Intent;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.controllers.messages.handlers.DialogNotificationHandler;
import im.sum.data_types.Contact;
import im.sum.data_types.api.contact.contactlist.Policy;
import im.sum.event.ProfileNotificationEvent;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.messages.chatcomponents.brodcastreceivers.BroadcastReceiversComponents;

import org.json.JSONObject;

public class ProfileNewNotificationPolicyHandler implements ProfileUpader {

    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        try {
            JSONObject data = jsonAnswer.getJSONObject("data");
            String user = data.getString("user");
            String policyString = data.getString("policy");
            // Default type; it only reaches an event when a branch below builds a message.
            ProfileNotificationEvent.Type e_tmp = ProfileNotificationEvent.Type.HISTORY;
            Intent intentUpdatePolicy = new Intent(BroadcastReceiversComponents.BROADCAST_ACTION_UPDATE_POLICY);
            Contact contact = account.getContact(user);
            Policy policy = new Policy(policyString);
            // Stays the initial empty literal unless a branch below builds text, which decides
            // whether an event is queued at the end.
            String policyDialogMessage = "";
            if (contact != null && policy != null) {
                Log.d("PolicyText", contact.policy.getDisplayMessages() + " " + policy.getDisplayMessages() + " " + !policy.getDisplayMessages().contentEquals("0") + " is history disabled: " + policy.isHistoryDisabled());
                try {
                    // The display limit is a string where "0" means all messages. Old "0" and new
                    // "20" take this branch and the text ends with "20. " plus the notification
                    // note; old "20" and new "0" take the next one. History flags are compared
                    // only when the limit is unchanged, so changing both reports only the limit.
                    if (!policy.getDisplayMessages().contentEquals("0") && !contact.policy.getDisplayMessages().contentEquals(policy.getDisplayMessages())) {
                        e_tmp = ProfileNotificationEvent.Type.LIMIT_MESSAGES;
                        policyDialogMessage = SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_policy_change);
                        policyDialogMessage += "<b><font color='#fe7609'>" + user + "</font></b>";
                        policyDialogMessage += " " + SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_display_limited_messages);
                        policyDialogMessage += policy.getDisplayMessages() + ". ";
                        policyDialogMessage += SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_display_limited_messages_affect_notification);
                    } else if (policy.getDisplayMessages().contentEquals("0") && !contact.policy.getDisplayMessages().contentEquals(policy.getDisplayMessages())) {
                        e_tmp = ProfileNotificationEvent.Type.LIMIT_MESSAGES;
                        policyDialogMessage = SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_policy_change);
                        policyDialogMessage += "<b><font color='#fe7609'>" + user + "</font></b>";
                        policyDialogMessage += " " + SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_display_all_messages) + " " + SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_display_limited_messages_affect);

                    } else if (policy.isHistoryDisabled() && !contact.policy.isHistoryDisabled()) {
                        e_tmp = ProfileNotificationEvent.Type.HISTORY;
                        policyDialogMessage = "<b><font color='#fe7609'>" + user + "</font></b>";
                        policyDialogMessage += " " + SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_lock_to_send_history);
                    } else if (contact.policy.isHistoryDisabled() && !policy.isHistoryDisabled()) {
                        e_tmp = ProfileNotificationEvent.Type.HISTORY;
                        policyDialogMessage = "<b><font color='#fe7609'>" + user + "</font></b>";
                        policyDialogMessage += " " + SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_unlock_to_send_history);
                    }

                    // Set whenever the limit changed, in either direction, independent of which
                    // message was built.
                    if (!contact.policy.getDisplayMessages().contentEquals(policy.getDisplayMessages())) {

                        Log.d("PolicyTest", "inside if 82");
                        intentUpdatePolicy.putExtra("policy.ShowOnlyFewMessages", true);
                    }
                    // Replaced only after the comparisons above, because they read the old values.
                    contact.policy = policy;
                    contact.myPolicy.setHistoryDisabled(policy.isHistoryDisabled());

                } catch (Exception e) {
                    Log.d("PolicyText", "exception: " + e);
                }
            }
            // Runs whether or not the contact was found.
            account.getContactsController().updateContact(contact);
            intentUpdatePolicy.putExtra("isHistoryDisabled", policy.isHistoryDisabled());
            SUMApplication.app().sendBroadcast(intentUpdatePolicy);
            Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
            SUMApplication.app().sendBroadcast(intentUpdateContacts);
            Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
            SUMApplication.app().sendBroadcast(intentUpdateMessages);
            // True only after a branch above built a message, because the untouched value is the
            // same "" literal.
            if (policyDialogMessage != "") {
                String dialogTitle = SUMApplication.app().getApplicationContext().getResources().getString(R.string.dialog_warning_title);
                ProfileNotificationEvent event = new ProfileNotificationEvent(account);
                event.setUsername(user);
                event.setTitle(dialogTitle);
                event.setMessage(policyDialogMessage);
                event.setType(e_tmp);
                // The event is queued with the dialog handler rather than shown directly.
                DialogNotificationHandler.getInstance().add(event);
            }
        } catch (Exception ex) {
            Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), ex);
        }
    }
}
