/*
 * Receiver that, when its broadcast arrives and an account is signed in, marks every buffered
 * contact of that account as offline, then asks the UI to refresh contacts and messages with two
 * more broadcasts.
 */
package im.sum.systemevent.eventhandlers.otherhandlers;

import android.content.Context;
import android.content.Intent;

import im.sum.chat.SUMService;
import im.sum.data_types.Contact;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;

public class ChangeContactsConnectionStatusHandler extends BaseHandler {
    public ChangeContactsConnectionStatusHandler(String handlerTag) {
        super(handlerTag);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MessageService", "CONTACTS_STATUS_TO_OFFLINE. Broadcast received");
        Intent intentToUpdateContacts;
        // With no current account there is no contact buffer, so nothing is changed and no refresh
        // broadcast is sent.
        if (SUMApplication.app().getAccountManager().getCurrentAccount() != null) {
            for (Contact contact : SUMApplication.app().getAccountManager().getCurrentAccount().getContactsController().getContactsBuffer().values()) {
                contact.status = "offline";
            }
            // The refresh broadcasts go out only after every status has been rewritten.
            intentToUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
            SUMService.getSumContext().sendBroadcast(intentToUpdateContacts);

            intentToUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateMessages");
            SUMService.getSumContext().sendBroadcast(intentToUpdateContacts);
        }
    }

}
