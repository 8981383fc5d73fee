// Stand-in server: the chat requests (Chats/*, GroupChats/*) on the stored messages and rooms,
// relayed to the other side as ChatsNewMessage / GroupChatsNewMessage pushes. Each message stays
// new for its receivers until their DeleteNew, and is pushed again at each of their sign-ins.
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

final class ChatHandlers {

    /** How many messages the history period "last" gives. */
    private static final int LAST = 20;

    /**
     * The shared lock: every read or write of messages, rooms and accounts below happens inside
     * synchronized (store), while pushes are sent after the lock is released.
     */
    private final Store store;
    private final Handlers.Pusher pusher;

    ChatHandlers(Store store, Handlers.Pusher pusher) {
        this.store = store;
        this.pusher = pusher;
    }

    /** The reply fields, or null when the request is not a chat request. */
    JSONObject handle(Store.Account a, String request, JSONObject q, JSONObject r) throws Exception {
        // Each case returns the reply fields; any other request name gives null, so the request is
        // left to other handlers.
        switch (request) {
            case "Chats/SendData":
                return send(a, q, r);
            case "Chats/GetData":
                return r.put("period", q.optString("period")).put("data", history(a, q.getString("contact"), null, q.optString("period")));
            case "Chats/Edit":
                return edit(a, q.getString("DBid"), q.getJSONObject("data"), r);
            case "Chats/Delete":
                return delete(a, q.getString("DBid"), r);
            case "Chats/DeleteNew":
            case "GroupChats/DeleteNew":
                // The client has shown the message: a later sign-in does not send it again.
                synchronized (store) {
                    // Removing an id that is not in the set changes nothing and still answers with
                    // success.
                    a.fresh.remove(q.optString("DBid"));
                }
                return r;
            case "Chats/DeleteHistory":
                // A missing "encrypted" field gives an empty string, which deleteHistory treats as
                // "delete both plain and encrypted messages".
                return deleteHistory(a, q.getString("contact"), null, q.optString("encrypted"), r);
            case "GroupChats/Create":
                return create(a, q, r);
            case "GroupChats/Rename":
                JSONObject renamed;
                synchronized (store) {
                    // member() refuses disabled rooms, so a destroyed room cannot be renamed.
                    renamed = member(a, q.getString("roomid")).put("roomname", q.getString("roomname"));
                }
                // The members reload their rooms, with the new name.
                notify(renamed, null, "GroupRoom", new JSONObject().put("roomid", q.getString("roomid")));
                return r;
            case "GroupChats/Add":
                return change(a, q.getString("roomid"), q.getString("p1"), "GroupAdd", "added", r);
            case "GroupChats/Kick":
                return change(a, q.getString("roomid"), q.getString("p1"), "GroupKick", "kicked", r);
            case "GroupChats/Leave":
                // Leave always removes the caller; the owner is refused there, because change()
                // never removes the first listed member.
                return change(a, q.getString("roomid"), a.login, "GroupLeave", "leaver", r);
            case "GroupChats/Destroy":
                return destroy(a, q.getString("roomid"), r);
            case "GroupChats/Delete":
                // With a DBid only that one message is blanked; without one the whole room is
                // taken off the list.
                if (q.has("DBid")) {
                    return deleteGroupMessage(a, q.getString("roomid"), q.getString("DBid"), r);
                }
                synchronized (store) {
                    JSONObject room = store.rooms.get(q.getString("roomid"));
                    // Only a room that is disabled (destroyed, or down to two people), or left, can be deleted from the list.
                    if (room == null || "true".equals(room.optString("enabled")) && isMember(room, a.login)) {
                        throw new Handlers.Refused("RoomEnabled");
                    }
                    // A non-owner gets success but the room stays stored for the others.
                    if (a.login.equals(room.optString("owner"))) {
                        store.rooms.remove(q.getString("roomid"));
                    }
                }
                return r;
            case "GroupChats/SendData":
                return groupSend(a, q, r);
            case "GroupChats/Edit":
                return groupEdit(a, q, r);
            case "GroupChats/GetData":
                synchronized (store) {
                    // A destroyed room's history stays readable for its members.
                    JSONObject room = store.rooms.get(q.getString("roomid"));
                    // Unlike member(), this does not check "enabled", which is what keeps a
                    // destroyed room readable.
                    if (room == null || !isMember(room, a.login)) {
                        throw new Handlers.Refused("NoRoom");
                    }
                }
                return r.put("roomid", q.getString("roomid")).put("period", q.optString("period"))
                        .put("data", history(a, null, q.getString("roomid"), q.optString("period")));
            case "GroupChats/DeleteHistory":
                synchronized (store) {
                    // Called only for its refusal: a non-member, or a disabled room, gets NoRoom
                    // before anything is deleted.
                    member(a, q.getString("roomid"));
                }
                return deleteHistory(a, null, q.getString("roomid"), q.optString("encrypted"), r);
            default:
                return null;
        }
    }

    /** Chats/SendData: stored with both halves; the opponent gets his half pushed. */
    private JSONObject send(Store.Account a, JSONObject q, JSONObject r) throws Exception {
        String to = q.getString("reciever");
        JSONObject data = q.getJSONObject("data");
        JSONObject m;
        synchronized (store) {
            if (store.account(to) == null) {
                throw new Handlers.Refused("NoUser");
            }
            // The id is taken while the lock is held, so two concurrent sends cannot both get the
            // same "last + 1".
            m = new JSONObject().put("id", nextId()).put("sender", a.login).put("reciever", to)
                    .put("type", data.optString("type", "message")).put("encrypted", data.optString("encrypted", "false"))
                    .put("hidden", data.optString("hidden", "false")).put("datetime", Store.date(new Date()))
                    .put("my", data.getJSONObject("my")).put("opponent", data.getJSONObject("opponent"));
            // The receiver's half also at the top, where the dialog and call lists read it.
            m.put("message", view(m, to).getString("message"));
            if (data.has("filename")) {
                m.put("filename", data.getString("filename"));
            }
            FileHandlers.describe(store, m);
            store.messages.put(m.getString("id"), m);
            // Marks the message new for the receiver; stillNew replays it at each sign-in until
            // DeleteNew removes it.
            store.account(to).fresh.add(m.getString("id"));
        }
        // The receiver gets his own half (opponent), never the sender's copy.
        pusher.push(to, "/Chats", new JSONObject().put("action", "ChatsNewMessage").put("data", view(m, to)));
        return r.put("DBid", m.getString("id"));
    }

    /** The login's messages still marked new, as the frames that pushed them (sent after its sign-in on /Chats). */
    List<Object> stillNew(String login) throws Exception {
        // The login must name an existing account, or store.account(login) gives null here. Ids
        // whose message was deleted stay in the set but are skipped.
        List<Object> frames = new ArrayList<>();
        synchronized (store) {
            for (String id : store.account(login).fresh) {
                JSONObject m = store.messages.get(id);
                if (m != null) {
                    boolean group = m.has("roomid");
                    // Each frame is a JSON string; a stored message with "roomid" is replayed as a
                    // group message, any other as a 1:1 message.
                    frames.add(new JSONObject().put("action", group ? "GroupChatsNewMessage" : "ChatsNewMessage")
                            .put("data", group ? groupView(m, login) : view(m, login)).toString());
                }
            }
        }
        return frames;
    }

    /** One past the highest numeric message id (the call handlers number theirs the same way). */
    private String nextId() {
        // Must be called with the store lock held. Only ids of 1 to 9 digits count, so parseInt
        // cannot overflow; with ids "3", "17" and "room1" the result is "18", and with no messages
        // it is "1".
        int last = 0;
        for (String id : store.messages.keySet()) {
            if (id.matches("[0-9]{1,9}")) {
                last = Math.max(last, Integer.parseInt(id));
            }
        }
        return Integer.toString(last + 1);
    }

    /** A stored 1:1 message as the login sees it: his half's message and key. */
    private static JSONObject view(JSONObject m, String login) throws Exception {
        // Works on a copy, so the stored message keeps both halves.
        JSONObject v = new JSONObject(m.toString());
        // The sender sees "my", every other login sees "opponent"; a message without "my" (such as
        // a call entry stored by the call handlers) keeps its top-level text.
        JSONObject half = v.has("my") ? (login.equals(m.getString("sender")) ? v.getJSONObject("my") : v.getJSONObject("opponent")) : null;
        v.remove("my");
        v.remove("opponent");
        if (half != null) {
            // A message that is an object rather than a string is sent as its JSON text.
            v.put("message", half.opt("message") instanceof String ? half.getString("message") : half.get("message").toString());
            Object key = half.opt("key");
            // An empty key object, as left by delete(), is dropped instead of being sent as "{}".
            if (key instanceof JSONObject && ((JSONObject) key).length() > 0) {
                v.put("key", key.toString());
            }
        }
        return v;
    }

    /** The dialog's messages of the period, by id; a 1:1 dialog with the contact, or a room. */
    private JSONObject history(Store.Account a, String contact, String room, String period) throws Exception {
        Date from = since(period);
        synchronized (store) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject m : store.messages.values()) {
                // For a room, only that room's messages match; for a contact, only messages
                // without a roomid, sent in either direction between the two logins, match.
                boolean mine = room != null ? room.equals(m.optString("roomid"))
                        : m.optString("roomid").isEmpty() && (a.login.equals(m.optString("sender")) && contact.equals(m.optString("reciever"))
                        || contact.equals(m.optString("sender")) && a.login.equals(m.optString("reciever")));
                // The cut-off is applied by comparing the two Store.date strings as text.
                if (mine && (from == null || m.getString("datetime").compareTo(Store.date(from)) >= 0)) {
                    found.add(m);
                }
            }
            // "last" keeps the final LAST matches in the store's iteration order; with 25 matches,
            // the 6th to the 25th remain.
            if ("last".equals(period) && found.size() > LAST) {
                found = found.subList(found.size() - LAST, found.size());
            }
            JSONObject data = new JSONObject();
            for (JSONObject m : found) {
                // The result is keyed by message id, each shown as the caller sees it (his half,
                // or his group part).
                data.put(m.getString("id"), room != null ? groupView(m, a.login) : view(m, a.login));
            }
            return data;
        }
    }

    /** The start of a history period; null for "last" and "all". */
    private static Date since(String period) {
        // The cut-off is now minus the period, counted on a UTC calendar.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        switch (period) {
            case "day":
                c.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case "week":
                c.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case "1month":
            case "3month":
            case "6month":
                // The month count is the period's first character, so "3month" goes back three
                // calendar months.
                c.add(Calendar.MONTH, -Integer.parseInt(period.substring(0, 1)));
                break;
            case "year":
                c.add(Calendar.YEAR, -1);
                break;
            default:
                // "last", "all", an empty or an unknown period all give no cut-off.
                return null;
        }
        return c.getTime();
    }

    /**
     * Edit and delete both go through this check: a missing id and another sender's message both
     * give NoMessage. The caller must hold the store lock.
     */
    private JSONObject own(Store.Account a, String id) throws Exception {
        JSONObject m = store.messages.get(id);
        if (m == null || !a.login.equals(m.optString("sender"))) {
            throw new Handlers.Refused("NoMessage");
        }
        return m;
    }

    /** Chats/Edit: the sender's new text, pushed to the opponent with "edited". */
    private JSONObject edit(Store.Account a, String id, JSONObject data, JSONObject r) throws Exception {
        JSONObject m;
        synchronized (store) {
            m = own(a, id);
            // Both halves are replaced, and the top-level text is rebuilt from the receiver's
            // half, as in send().
            m.put("my", data.getJSONObject("my")).put("opponent", data.getJSONObject("opponent")).put("edited", true);
            m.put("message", view(m, m.getString("reciever")).getString("message"));
        }
        pusher.push(m.getString("reciever"), "/Chats", new JSONObject().put("action", "ChatsNewMessage").put("data", view(m, m.getString("reciever"))));
        return r.put("DBid", id);
    }

    /** Chats/Delete: the text becomes "null" (deleted), also for the opponent. */
    private JSONObject delete(Store.Account a, String id, JSONObject r) throws Exception {
        JSONObject m;
        synchronized (store) {
            m = own(a, id);
            // One shared "gone" object serves as both halves; its empty key means view() sends no
            // key. The id stays in the receiver's new set, so a later sign-in replays the blanked
            // version.
            JSONObject gone = new JSONObject().put("key", new JSONObject()).put("message", "null");
            m.put("my", gone).put("opponent", gone).put("type", "message").put("message", "null");
        }
        pusher.push(m.getString("reciever"), "/Chats", new JSONObject().put("action", "ChatsNewMessage").put("data", view(m, m.getString("reciever"))));
        return r;
    }

    /** Chats/DeleteHistory: the dialog's messages of that kind (plain or encrypted) go. */
    private JSONObject deleteHistory(Store.Account a, String contact, String room, String encrypted, JSONObject r) throws Exception {
        // Collects the ids through history("all"), which covers both directions of the dialog or
        // the whole room, and then re-takes the lock to remove them.
        JSONObject ids = history(a, contact, room, "all");
        synchronized (store) {
            for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) {
                String id = keys.next();
                // An empty "encrypted" value removes every listed message; "true" removes only
                // those stored with encrypted "true".
                if (encrypted.isEmpty() || encrypted.equals(store.messages.get(id).optString("encrypted"))) {
                    store.messages.remove(id);
                }
            }
        }
        return r;
    }

    /**
     * Counts the owner as a member, not only the p1..p15 slots.
     */
    static boolean isMember(JSONObject room, String login) {
        return members(room).contains(login);
    }

    private JSONObject member(Store.Account a, String roomId) throws Exception {
        JSONObject room = store.rooms.get(roomId);
        // A room with no "enabled" field passes; only the text "false" blocks it.
        if (room == null || !isMember(room, a.login) || "false".equals(room.optString("enabled"))) {
            throw new Handlers.Refused("NoRoom");
        }
        return room;
    }

    /** The owner, then the others: p1..p15 hold only the others, as the app adds the owner itself (GroupData.getMembers). */
    private static List<String> members(JSONObject room) {
        List<String> members = new ArrayList<>();
        members.add(room.optString("owner"));
        for (int i = 1; i <= 15; i++) {
            String p = room.optString("p" + i);
            // Empty slots and the text "null" are skipped, so the list has no gaps even when the
            // slots do.
            if (!p.isEmpty() && !"null".equals(p)) {
                members.add(p);
            }
        }
        return members;
    }

    /** GroupChats/Create: the creator is owner; the others are p1, p2, ...; all are told. */
    private JSONObject create(Store.Account a, JSONObject q, JSONObject r) throws Exception {
        JSONObject room;
        synchronized (store) {
            List<String> members = new ArrayList<>();
            members.add(a.login);
            // Reads p1, p2, ... until the first missing one; one unknown login refuses the whole
            // request before any room id is used.
            for (int i = 1; q.has("p" + i); i++) {
                String p = q.getString("p" + i);
                if (store.account(p) == null) {
                    throw new Handlers.Refused("NoUser");
                }
                // Repeats and the creator listed again are dropped without error, and so is anyone
                // past 15 people in all.
                if (!members.contains(p) && members.size() < 15) {
                    members.add(p);
                }
            }
            String id = "room" + ++store.roomsMade;
            room = new JSONObject().put("id", id).put("roomname", q.optString("roomname", id)).put("owner", a.login)
                    .put("datetime", Store.date(new Date())).put("encrypted", q.optString("encrypted", "false")).put("enabled", "true")
                    .put("policy", new JSONObject().put("policyhistorydisabled", "false").put("policyreplacenickname", "false")
                            .put("policydisplaymessages", "0").put("policyforcep2pmessages", "false").put("policyforcep2pfiles", "false"));
            for (int i = 1; i <= 15; i++) {
                // Slot i takes list entry i, because entry 0 is the owner; with at most 15 people,
                // p15 is always "null" here.
                room.put("p" + i, i < members.size() ? members.get(i) : "null");
            }
            store.rooms.put(id, room);
        }
        notify(room, null, "GroupRoom", new JSONObject().put("roomid", room.getString("id")));
        // The room id goes back as a JSON object serialized to a string, not as a nested object.
        return r.put("data", new JSONObject().put("roomid", room.getString("id")).toString());
    }

    /** Add, kick (owner only) or leave: the member list changes and every member is told. */
    private JSONObject change(Store.Account a, String roomId, String login, String event, String field, JSONObject r) throws Exception {
        JSONObject room;
        List<String> before;
        synchronized (store) {
            room = member(a, roomId);
            // The list from before the change receives the notification, so a kicked or leaving
            // member is told as well.
            before = members(room);
            List<String> after = new ArrayList<>(before);
            if ("GroupAdd".equals(event)) {
                // An add is refused for an unknown login, for someone already in the room, or when
                // the room already has 15 people.
                if (store.account(login) == null || after.contains(login) || after.size() >= 15) {
                    throw new Handlers.Refused("CannotAdd");
                }
                after.add(login);
            } else {
                // Refused when a non-owner tries to kick, when the target is the owner (entry 0),
                // or when the target is not in the room; anyone may remove himself by Leave.
                if ("GroupKick".equals(event) && !a.login.equals(room.optString("owner")) || login.equals(after.get(0)) || !after.remove(login)) {
                    throw new Handlers.Refused("CannotRemove");
                }
                // As on the phone (GroupChatsNewNotificationKickedHandler): fewer than three people disable the room.
                if (after.size() < 3) {
                    // For example, three people with one leaving gives two, so the room becomes
                    // disabled; an add never enables it again.
                    room.put("enabled", "false");
                }
            }
            for (int i = 1; i <= 15; i++) {
                // The slots are rewritten from the new list, so removing p2 moves p3 into p2 and
                // so on, leaving "null" at the end.
                room.put("p" + i, i < after.size() ? after.get(i) : "null");
            }
        }
        notify(room, before, event, new JSONObject().put("roomid", roomId).put(field, login));
        // p1 in the reply holds the login that was added, kicked or has left.
        return r.put("data", new JSONObject().put("roomid", roomId).put("p1", login).toString());
    }

    /** GroupChats/Destroy: the owner disables the room for everyone. */
    private JSONObject destroy(Store.Account a, String roomId, JSONObject r) throws Exception {
        JSONObject room;
        synchronized (store) {
            room = member(a, roomId);
            if (!a.login.equals(room.optString("owner"))) {
                throw new Handlers.Refused("NotOwner");
            }
            // The room and its member list stay stored, so notify reaches everyone and
            // GroupChats/GetData can still read its history.
            room.put("enabled", "false");
        }
        notify(room, null, "GroupRoom", new JSONObject().put("roomid", roomId));
        return r;
    }

    /** A GroupChatsNewNotification to the members (or the given logins) on /Cls. */
    private void notify(JSONObject room, List<String> to, String event, JSONObject data) throws Exception {
        // Goes on /Cls, not /Chats; with no list given, the room's current members are told.
        for (String login : to != null ? to : members(room)) {
            pusher.push(login, "/Cls", new JSONObject().put("action", "GroupChatsNewNotification").put("subaction", event).put("data", data));
        }
    }

    /** GroupChats/SendData: one stored message, each member gets his part pushed. */
    private JSONObject groupSend(Store.Account a, JSONObject q, JSONObject r) throws Exception {
        String roomId = q.getString("roomid");
        JSONObject m;
        List<String> members;
        synchronized (store) {
            // member() refuses non-members and disabled rooms before anything is stored.
            members = members(member(a, roomId));
            m = new JSONObject().put("id", nextId()).put("sender", a.login).put("roomid", roomId)
                    .put("type", q.optString("type", "message")).put("encrypted", q.optString("encrypted", "false"))
                    .put("hidden", q.optString("hidden", "false")).put("datetime", Store.date(new Date()))
                    .put("parts", q.getJSONObject("data"));
            // A filename given as the text "null" is treated as no file.
            if (!"null".equals(q.optString("filename", "null"))) {
                m.put("filename", q.getString("filename"));
            }
            // The stored top-level text is the sender's own part.
            m.put("message", groupView(m, a.login).getString("message"));
            store.messages.put(m.getString("id"), m);
            for (String login : members) {
                if (!login.equals(a.login)) {
                    // Every member except the sender gets the message marked new, as in send().
                    store.account(login).fresh.add(m.getString("id"));
                }
            }
        }
        for (String login : members) {
            if (!login.equals(a.login)) {
                pusher.push(login, "/Chats", new JSONObject().put("action", "GroupChatsNewMessage").put("data", groupView(m, login)));
            }
        }
        return r.put("DBid", m.getString("id")).put("roomid", roomId);
    }

    /**
     * Replaces every member's part and rebuilds the top-level text from the sender's part, then
     * pushes each other member his new part.
     */
    private JSONObject groupEdit(Store.Account a, JSONObject q, JSONObject r) throws Exception {
        JSONObject m;
        List<String> members;
        synchronized (store) {
            members = members(member(a, q.getString("roomid")));
            m = own(a, q.getString("DBid"));
            m.put("parts", q.getJSONObject("data")).put("edited", true);
            m.put("message", groupView(m, a.login).getString("message"));
        }
        for (String login : members) {
            if (!login.equals(a.login)) {
                pusher.push(login, "/Chats", new JSONObject().put("action", "GroupChatsNewMessage").put("data", groupView(m, login)));
            }
        }
        return r.put("DBid", q.getString("DBid"));
    }

    /**
     * Unlike Chats/Delete, nothing is pushed: members see the blanked text only when they next
     * read the room's history.
     */
    private JSONObject deleteGroupMessage(Store.Account a, String roomId, String id, JSONObject r) throws Exception {
        synchronized (store) {
            member(a, roomId);
            JSONObject m = own(a, id);
            // With "parts" gone, groupView falls back to the top-level "null" for every member.
            m.remove("parts");
            m.put("message", "null").remove("key");
        }
        return r;
    }

    /** A group message as the member sees it: his part's message and key. */
    private static JSONObject groupView(JSONObject m, String login) throws Exception {
        JSONObject v = new JSONObject(m.toString());
        // A login without a part sees the top-level text, which groupSend set from the sender's
        // part; a part without "message" gives the text "null".
        JSONObject part = m.has("parts") ? m.getJSONObject("parts").optJSONObject(login) : null;
        v.remove("parts");
        if (part != null) {
            v.put("message", part.opt("message") instanceof String ? part.getString("message") : String.valueOf(part.opt("message")));
            Object key = part.opt("key");
            if (key instanceof JSONObject && ((JSONObject) key).length() > 0) {
                v.put("key", key.toString());
            }
        }
        return v;
    }

    /** Makes two accounts each other's authorized contacts (a test's set-up). */
    void befriend(String a, String b) throws Exception {
        // Both accounts must exist; each gets an entry built from the other's profile and status
        // at this moment, so later profile changes are not reflected.
        synchronized (store) {
            Store.Account x = store.account(a);
            Store.Account y = store.account(b);
            if (x == null || y == null) {
                throw new Handlers.Refused("NoUser");
            }
            x.contacts.put(b, entry(y));
            y.contacts.put(a, entry(x));
        }
    }

    /** A ContactList/Get entry of an authorized contact. */
    private static JSONObject entry(Store.Account c) throws Exception {
        // mypolicy is built as a separate copy of the same defaults, so the two entries do not
        // share one object.
        JSONObject policy = new JSONObject().put("policyhistorydisabled", "false").put("policyreplacenickname", "false")
                .put("policydisplaymessages", "0").put("policyforcep2pmessages", "false").put("policyforcep2pfiles", "false");
        JSONObject e = new JSONObject().put("type", "auth").put("nickname", c.profile.optString("nickname"))
                .put("status", c.status).put("statusdate", Store.date(new Date())).put("statusmessage", c.statusMessage)
                .put("profile", new JSONObject(c.profile.toString())).put("policy", policy).put("mypolicy", new JSONObject(policy.toString()));
        if (c.key != null) {
            // The key shows as enabled only when paidUntil is set; without it the end date is
            // simply now.
            e.put("crypto", new JSONObject().put("publickey", c.key).put("publickeyenabled", c.paidUntil != null)
                    .put("publickeydateend", Store.date(c.paidUntil != null ? c.paidUntil : new Date())));
        }
        return e;
    }
}
