/*
 * Routes a profile notification to the handler registered for its "subaction" value. One instance
 * of each handler is created in the constructor and reused for every notification, and
 * notifications without a matching handler are dropped.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import im.sum.chat.Utils;
import im.sum.store.Account;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNewNotificationHandler implements ProfileUpader {
    /**
     * Keys must match the subaction string exactly, including case, e.g. "StatusMessage".
     */
    private Map<String, ProfileUpader> updaterMap;

    public ProfileNewNotificationHandler() {
        updaterMap = new HashMap<>();

        updaterMap.put("Status", new ProfileNewNotificationStatusHandler());

        updaterMap.put("Avatar", new ProfileNewNotificationAvatarHandler());
        updaterMap.put("Type", new ProfileNewNotificationTypeHandler());
        updaterMap.put("Crypto", new ProfileNewNotificationCryptoHandler());
        updaterMap.put("Nickname", new ProfileNewNotificationNicknameHandler());
        updaterMap.put("Policy", new ProfileNewNotificationPolicyHandler());
        updaterMap.put("StatusMessage", new ProfileNewNotificationStatusMessage());
    }

    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        // A missing subaction yields null and an unknown value finds no handler; in both cases
        // nothing runs.
        String s = getAnswerType(jsonAnswer);
        if (s != null) {
            ProfileUpader upd = updaterMap.get(s);
            if (upd != null)
                upd.process(account, jsonAnswer);
        }
    }

    /**
     * getString throws JSONException when the key is absent; it is logged here and null is
     * returned instead of being propagated.
     */
    String getAnswerType(JSONObject jsonAnswer) {
        String subaction = null;
        try {
            subaction = jsonAnswer.getString("subaction");
        } catch (JSONException e) {
            Utils.writeLog("Error in getAnswerType(JSONObject) at ProfileNewNotificationHandler", e);
        }
        return subaction;
    }
}
