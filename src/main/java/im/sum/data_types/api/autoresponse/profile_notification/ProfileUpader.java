package im.sum.data_types.api.autoresponse.profile_notification;

import im.sum.store.Account;

import org.json.JSONObject;

/**
 * Applies one kind of profile notification pushed by the contacts server to the account.
 */
public interface ProfileUpader {

    void process(Account account, JSONObject json);
}
