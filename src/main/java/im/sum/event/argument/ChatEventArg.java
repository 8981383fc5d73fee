/*
 * Carries the chat context that chat listeners read: the activity to show dialogs on, the send
 * mode, the contact, the group, the account and a group flag. Fields are only read through getters
 * here.
 */
package im.sum.event.argument;

import android.app.Activity;

import com.google.common.base.MoreObjects;

import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.static_data.AppState;
import im.sum.store.Account;

public final class ChatEventArg {

    private Activity activity;
    private AppState.SendCode chatMode;
    private Contact contact;
    private GroupData group;
    private Account account;
    private boolean isGroup;

    private ChatEventArg() {}

    public Activity getActivity() {
        return activity;
    }

    public Contact getContact() {
        return contact;
    }

    public AppState.SendCode getChatMode() {
        return chatMode;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public String toString() {
        // Null fields are left out of the text, and the isGroup flag is never printed.
        return MoreObjects.toStringHelper(this)
                .add("activity", activity)
                .add("chatMode", chatMode)
                .add("contact", contact)
                .add("group", group)
                .add("account", account)
                .omitNullValues()
                .toString();
    }

    /**
     * A null contact counts as not SafeUM rather than throwing.
     */
    public boolean isSafeUM(){
        return contact != null && contact.isSafeUM();
    }
}
