/*
 * Prepares an account for an incoming push. It makes sure the sender has a contact entry, then
 * hands the receiver login and account to an AccountReanimation. That is OnlyMessageReanimate by
 * default and can be swapped with changeReanimation.
 */
package im.sum.notifications;

import im.sum.configuration.Resources;
import im.sum.connections.AuthClient;
import im.sum.data_types.Contact;
import im.sum.store.Account;
import im.sum.store.AccountReanimation;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class NewFastStrategy {

    private static final String TAG = NewFastStrategy.class.getSimpleName();

    private AccountReanimation reanimation;
    /**
     * Passed to the reanimation on every apply; it stays null if setListener is never called.
     */
    private AuthClient.AsyncReporter reporter;

    public NewFastStrategy(SUMApplication app) {
        reanimation = new OnlyMessageReanimate();
    }

    public void setListener(AuthClient.AsyncReporter reporter){
        this.reporter = reporter;
    }

    public void changeReanimation(AccountReanimation reanimation) {
        this.reanimation = reanimation;
    }

    public void apply(Payload params, Account account){
        String contact = params.getSender();
        Log.d(TAG, "contact: " + contact);

        // A placeholder contact is added only when none exists, so existing entries are not
        // overwritten. It uses the sender name as both username and nickname, with the small white
        // avatar.
        if(account.getContactsController().getContactsBuffer().get(contact) == null) {
            Contact c = new Contact();
            c.setUsername(contact);
            c.setNickname(contact);
            c.setAvatar(Resources.Avatar.SMALL_WHITE);

            account.getContactsController().getContactsBuffer().put(c.getUserName(), c);
        }

        // The reporter is set right before the attempt, so a reanimation swapped in later still
        // receives it.
        reanimation.setReporter(reporter);
        Log.d("FastCall", "login: " + params.getReciever() + " account: " + account.getLogin());
        reanimation.tryReanimate(params.getReciever(), account);
    }
}
