// Stand-in for the app's server: the settings requests (own profile, avatar, status, card
// payment). A change to the own profile is pushed as a ProfileNewNotification on /Cls to every
// account that holds this one in its contact list, and written to that list's entry.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

final class SettingsHandlers {

    /** The fields Profile/Set may carry, as Profile/Get hands them out. */
    private static final String[] FIELDS = {"firstname", "lastname", "nickname", "phone", "dateofbirth", "mail", "address", "about"};

    private final Store store;
    private final Handlers.Pusher pusher;
    /** Wrong key checks in a row allowed before the check is blocked, and for how long. */
    private static final int MAX_TRIES = 6;
    private static final long BLOCK_MS = 3600000;
    private final Map<String, Integer> wrongTries = new HashMap<>();
    private final Map<String, Long> blockedUntil = new HashMap<>();
    /** Card payment orders by id: login, amount and VAT country. */
    private final Map<String, JSONObject> orders = new HashMap<>();

    SettingsHandlers(Store store, Handlers.Pusher pusher) {
        this.store = store;
        this.pusher = pusher;
    }

    /** The reply fields, or null when the request is not one of the settings'. */
    JSONObject handle(Store.Account a, String request, JSONObject q, JSONObject r) throws Exception {
        if (!request.matches("Profile/(Set|SetAvatar|SetStatus|SetStatusMessage)|Security/CardPay")) {
            return null;
        }
        if (a == null) {
            throw new Handlers.Refused("Invalid Session");
        }
        switch (request) {
            case "Profile/Set":
                return setProfile(a, q, r);
            case "Profile/SetAvatar":
                String avatar = q.getString("avatar").replaceAll("\\s", "");
                if (!avatar.matches("[A-Za-z0-9+/]+={0,2}")) {
                    throw new Handlers.Refused("InvalidAvatar");
                }
                synchronized (store) {
                    a.avatar = avatar;
                }
                tell(a, "Avatar", "avatar", avatar);
                return r;
            case "Profile/SetStatus":
            case "Profile/SetStatusMessage":
                boolean status = request.endsWith("Status");
                String value = q.getString(status ? "data" : "statusmessage");
                synchronized (store) {
                    if (status) {
                        a.status = value;
                    } else {
                        a.statusMessage = value;
                    }
                }
                tell(a, status ? "Status" : "StatusMessage", status ? "status" : "statusmessage", value);
                return r;
            default:
                return cardPay(a, q, r);
        }
    }

    private JSONObject setProfile(Store.Account a, JSONObject q, JSONObject r) throws Exception {
        String nickname = q.optString("nickname").trim();
        if (q.has("nickname") && nickname.length() < 4) {
            throw new Handlers.Refused("InvalidNickname");
        }
        synchronized (store) {
            for (String field : FIELDS) {
                if (q.has(field)) {
                    a.profile.put(field, q.getString(field));
                }
            }
        }
        if (q.has("nickname")) {
            tell(a, "Nickname", "nickname", q.getString("nickname"));
        }
        return r;
    }

    /**
     * Opens a card payment order (nothing is charged or marked paid here). The bank's page can't be
     * had, so the address is on the reserved .invalid domain.
     */
    private JSONObject cardPay(Store.Account a, JSONObject q, JSONObject r) throws Exception {
        JSONObject vat = q.optJSONObject("vat");
        if (vat != null && !vat.optString("country").matches("[A-Z]{2}")) {
            throw new Handlers.Refused("InvalidCountry");
        }
        String order = Hex.toHexString(Store.random(8));
        synchronized (store) {
            orders.put(order, new JSONObject().put("login", a.login).put("amount", q.optInt("amount"))
                    .put("vat", vat == null ? "" : vat.getString("country")));
        }
        return r.put("data", new JSONObject().put("url", "https://bank.invalid/pay?order=" + order).toString());
    }

    /** After a new key of a's: the contacts' entries for a get it, and they are told. */
    JSONObject keySet(Store.Account a, JSONObject r) throws Exception {
        JSONObject crypto;
        synchronized (store) {
            crypto = new JSONObject().put("publickey", a.key).put("publickeyenabled", true)
                    .put("publickeydateend", Store.date(a.paidUntil != null ? a.paidUntil : new Date(0)));
        }
        tell(a, "Crypto", "crypto", crypto);
        return r;
    }

    /** A key check: it throws Refused("InvalidSignature") for a wrong passphrase. */
    interface Check {
        JSONObject run() throws Exception;
    }

    /**
     * Crypto/CheckKey: wrong passphrases are counted ("TriesToBlock" with the tries left); the
     * sixth blocks the check for an hour ("Blocked" with the seconds left). A right one resets the count.
     */
    JSONObject checkKey(Store.Account a, JSONObject r, Check check) throws Exception {
        long now = System.currentTimeMillis();
        synchronized (store) {
            Long until = blockedUntil.get(a.login);
            if (until != null && until > now) {
                return r.put("status", "Error").put("comment", "Blocked").put("time", (until - now + 999) / 1000);
            }
        }
        try {
            JSONObject checked = check.run();
            synchronized (store) {
                wrongTries.remove(a.login);
            }
            return checked;
        } catch (Handlers.Refused e) {
            if (!"InvalidSignature".equals(e.getMessage())) {
                throw e;
            }
            synchronized (store) {
                int tries = wrongTries.merge(a.login, 1, Integer::sum);
                if (tries < MAX_TRIES) {
                    return r.put("status", "Error").put("comment", "TriesToBlock").put("tries", MAX_TRIES - tries);
                }
                wrongTries.remove(a.login);
                blockedUntil.put(a.login, now + BLOCK_MS);
                return r.put("status", "Error").put("comment", "Blocked").put("time", BLOCK_MS / 1000);
            }
        }
    }

    /** Writes the change into the entries others hold for a, and pushes it to them. */
    private void tell(Store.Account a, String subaction, String field, Object value) throws Exception {
        List<String> to = new ArrayList<>();
        synchronized (store) {
            for (Iterator<String> logins = a.contacts.keys(); logins.hasNext(); ) {
                Store.Account b = store.account(logins.next());
                JSONObject entry = b == null ? null : b.contacts.optJSONObject(a.login);
                if (entry != null) {
                    if ("Nickname".equals(subaction)) {
                        entry.put("profile", new JSONObject(a.profile.toString()));
                    } else if (!"Avatar".equals(subaction)) {
                        entry.put(field, value);
                    }
                    to.add(b.login);
                }
            }
        }
        for (String login : to) {
            JSONObject data = new JSONObject().put("user", a.login).put(field, value);
            if ("Status".equals(subaction)) {
                data.put("statusdate", Store.date(new Date()));
            }
            pusher.push(login, "/Cls", new JSONObject().put("action", "ProfileNewNotification")
                    .put("subaction", subaction).put("data", data));
        }
    }
}
