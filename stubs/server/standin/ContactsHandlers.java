// Stand-in for the app's server: the contact-list requests (ContactList/* and the phone-book
// upload). Each account's list lives in Store.Account.contacts as the entries ContactList/Get
// hands out; a change on one side is written to the other account's list too and pushed to it as
// a ProfileNewNotification on /Cls.
package standin;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

final class ContactsHandlers {

    private final Store store;
    private final Handlers.Pusher pusher;

    ContactsHandlers(Store store, Handlers.Pusher pusher) {
        this.store = store;
        this.pusher = pusher;
    }

    /** The reply fields, or null when the request is not one of the contact list's. */
    JSONObject handle(Store.Account a, String request, JSONObject q, JSONObject r) throws Exception {
        switch (request) {
            case "ContactList/Search":
                return search(need(a), q.optString("search").trim().toLowerCase(), r);
            case "ContactList/GetAvatar":
            case "ContactList/GetAvatarMax":
                need(a);
                return r.put("data", other(q.optString("avatar")).avatar);
            case "ContactList/GetStatus":
                need(a);
                return r.put("data", other(q.optString("status")).status);
            case "ContactList/Request":
                return request(need(a), other(q.optString("request")), r);
            case "ContactList/Confirm":
                return confirm(need(a), q.optString("confirm"), r);
            case "ContactList/Block":
                return block(need(a), q.optString("block"), true, r);
            case "ContactList/Unblock":
                return block(need(a), q.optString("unblock"), false, r);
            case "ContactList/Delete":
                return delete(need(a), q.optString("delete"), r);
            case "ContactList/Rename":
                synchronized (store) {
                    entry(need(a), q.optString("rename")).put("nickname", q.optString("nickname"));
                }
                return r;
            case "ContactList/SetPolicy":
                return policy(need(a), q.optString("policy"), q.getJSONObject("data"), r);
            case "PhoneBook/SynchronizePhoneBook":
                return phoneBook(need(a), q.getJSONObject("data"), r);
            default:
                return null;
        }
    }

    private static Store.Account need(Store.Account a) throws Handlers.Refused {
        if (a == null) {
            throw new Handlers.Refused("Invalid Session");
        }
        return a;
    }

    private Store.Account other(String login) throws Handlers.Refused {
        Store.Account b = store.account(login);
        if (b == null) {
            throw new Handlers.Refused("NotExists");
        }
        return b;
    }

    /** The account's entry for a contact; refused when the contact is not in its list. */
    private static JSONObject entry(Store.Account a, String login) throws Handlers.Refused {
        JSONObject e = a.contacts.optJSONObject(login);
        if (e == null) {
            throw new Handlers.Refused("NotInContactList");
        }
        return e;
    }

    /** b as a's list shows it, with the given relation type. */
    private static JSONObject newEntry(Store.Account b, String type) throws Exception {
        JSONObject crypto = new JSONObject();
        if (b.key != null) {
            crypto.put("publickey", b.key).put("publickeyenabled", true)
                    .put("publickeydateend", Store.date(b.paidUntil != null ? b.paidUntil : new Date(0)));
        }
        return new JSONObject().put("type", type).put("nickname", b.profile.optString("nickname"))
                .put("status", b.status).put("statusdate", Store.date(new Date())).put("statusmessage", b.statusMessage)
                .put("profile", new JSONObject(b.profile.toString())).put("crypto", crypto)
                .put("policy", noPolicy()).put("mypolicy", noPolicy());
    }

    /** A new entry's policy: every field the app reads, nothing restricted. */
    private static JSONObject noPolicy() throws Exception {
        return new JSONObject().put("policyhistorydisabled", "false").put("policyreplacenickname", "false")
                .put("policydisplaymessages", "0").put("policyforcep2pmessages", "false").put("policyforcep2pfiles", "false");
    }

    /** Not found: a "comment". Found: the user as an entry whose type is the relation, or "!auth". */
    private JSONObject search(Store.Account a, String login, JSONObject r) throws Exception {
        Store.Account b = store.account(login);
        if (b == null || b == a) {
            return r.put("search", login).put("comment", "NotExists");
        }
        synchronized (store) {
            JSONObject known = a.contacts.optJSONObject(b.login);
            return r.put("search", b.login).put("data", newEntry(b, known != null ? known.getString("type") : "!auth"));
        }
    }

    /** a asks b: a's list holds b as "setauth", b's list holds a as "getauth"; both are told. */
    private JSONObject request(Store.Account a, Store.Account b, JSONObject r) throws Exception {
        if (a == b) {
            throw new Handlers.Refused("Self");
        }
        synchronized (store) {
            if (a.contacts.has(b.login)) {
                throw new Handlers.Refused("AlreadyAdded");
            }
            a.contacts.put(b.login, newEntry(b, "setauth"));
            b.contacts.put(a.login, newEntry(a, "getauth"));
        }
        notifyType(b, a.login, "getauth");
        notifyType(a, b.login, "setauth");
        return r;
    }

    /** a accepts b's request: both lists hold the other as "auth". */
    private JSONObject confirm(Store.Account a, String login, JSONObject r) throws Exception {
        Store.Account b = other(login);
        synchronized (store) {
            if (!"getauth".equals(entry(a, login).optString("type"))) {
                throw new Handlers.Refused("NoRequest");
            }
            a.contacts.put(b.login, newEntry(b, "auth"));
            b.contacts.put(a.login, newEntry(a, "auth"));
        }
        notifyType(b, a.login, "auth");
        return r;
    }

    /**
     * a blocks b: a's entry becomes "block", the earlier type kept for the unblock; b's entry for a
     * becomes "blocked". Unblock gives both their earlier types back.
     */
    private JSONObject block(Store.Account a, String login, boolean block, JSONObject r) throws Exception {
        Store.Account b = other(login);
        synchronized (store) {
            JSONObject mine = entry(a, login);
            JSONObject theirs = b.contacts.optJSONObject(a.login);
            if (block != "block".equals(mine.optString("type"))) {
                if (block) {
                    mine.put("before", mine.optString("type")).put("type", "block");
                } else {
                    mine.put("type", mine.optString("before", "auth")).remove("before");
                }
            }
            if (theirs != null && block != "blocked".equals(theirs.optString("type"))) {
                if (block) {
                    theirs.put("before", theirs.optString("type")).put("type", "blocked");
                } else {
                    theirs.put("type", theirs.optString("before", "auth")).remove("before");
                }
            }
        }
        notifyType(b, a.login, block ? "blocked" : "unblock");
        return r;
    }

    /** Removes the contact from both lists. */
    private JSONObject delete(Store.Account a, String login, JSONObject r) throws Exception {
        Store.Account b = other(login);
        synchronized (store) {
            entry(a, login);
            a.contacts.remove(login);
            if (b.contacts.remove(a.login) == null) {
                return r;
            }
        }
        notifyType(b, a.login, "delete");
        return r;
    }

    /** a's policy for b: a's "mypolicy", b's "policy" for a. */
    private JSONObject policy(Store.Account a, String login, JSONObject policy, JSONObject r) throws Exception {
        Store.Account b = other(login);
        synchronized (store) {
            entry(a, login).put("mypolicy", policy);
            JSONObject theirs = b.contacts.optJSONObject(a.login);
            if (theirs == null) {
                return r;
            }
            theirs.put("policy", policy);
        }
        push(b, "Policy", new JSONObject().put("user", a.login).put("policy", policy.toString()));
        return r;
    }

    /**
     * The uploaded numbers that are a user's login (phone accounts), not yet in the list, become
     * the account's phone contacts, keyed by that login.
     */
    private JSONObject phoneBook(Store.Account a, JSONObject data, JSONObject r) throws Exception {
        synchronized (store) {
            for (Iterator<String> numbers = data.keys(); numbers.hasNext(); ) {
                String number = numbers.next().replaceAll("[\\s()-]", "");
                Store.Account b = store.account(number);
                if (b != null && b != a && !a.contacts.has(b.login)) {
                    a.phoneContacts.put(b.login, new JSONObject().put("firstname", b.profile.optString("firstname"))
                            .put("lastname", b.profile.optString("lastname")).put("phone", number)
                            .put("statusmessage", b.statusMessage).put("crypto", new JSONObject()));
                }
            }
        }
        return r;
    }

    private void notifyType(Store.Account to, String user, String type) throws Exception {
        push(to, "Type", new JSONObject().put("user", user).put("type", type));
    }

    private void push(Store.Account to, String subaction, JSONObject data) throws Exception {
        pusher.push(to.login, "/Cls", new JSONObject().put("action", "ProfileNewNotification")
                .put("subaction", subaction).put("data", data));
    }
}
