// Stand-in for the app's server, which can't be had: the request handlers. Each request's
// "action/subaction" is answered from the stored state, as the app's own request and response
// classes build and read them; a request not handled here gets null (the caller answers it as not
// supported).
package standin;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

final class Handlers {

    /** The oldest app version still allowed (Devices/SoftwareMinMax): none is too old unless set. */
    static volatile String minVersion = "0";

    /** One socket: its path, and the login and device bound to it by Login/Alt. */
    static final class Conn {
        final String path;
        final String ip;
        volatile String login;
        volatile String device;

        Conn(String path, String ip) {
            this.path = path;
            this.ip = ip;
        }
    }

    /** A refused request: answered with status Error and this comment. */
    static final class Refused extends Exception {
        Refused(String comment) {
            super(comment);
        }
    }

    /** Sends an unasked frame to every open socket of a login on a path; returns how many got it. */
    interface Pusher {
        int push(String login, String path, JSONObject frame);
    }

    /** Sends an unasked frame to the open sockets of a login on a path, except those of one device. */
    interface DevicePusher {
        void push(String login, String path, String exceptDevice, JSONObject frame);
    }

    private final Store store;
    Pusher pusher;
    DevicePusher others;
    /** The sessions that have logged a socket in: the first one of a session is a new login. */
    private final Set<String> bound = ConcurrentHashMap.newKeySet();

    final CallHandlers callHandlers;
    final ChatHandlers chats;
    final FileHandlers files;
    private final SettingsHandlers settings;

    Handlers(Store store) {
        this.store = store;
        callHandlers = new CallHandlers(store, this);
        chats = new ChatHandlers(store, (login, path, frame) -> pusher.push(login, path, frame));
        files = new FileHandlers(store);
        settings = new SettingsHandlers(store, (login, path, frame) -> pusher.push(login, path, frame));
    }

    /** The reply fields for the request, or null when the request is not supported. */
    JSONObject handle(Conn c, String request, JSONObject q) throws Exception {
        JSONObject r = new JSONObject().put("status", "Success");
        String login = q.optString("login");
        switch (request) {
            case "Login/GetKeyUnique":
                return r.put("key", Store.pub(store.nodeKey));
            case "Login/GetAuthData":
                // "data" is left out: LoginAuthFragment re-registers the request when it is present.
                return r.put("exists", store.account(login) != null);
            case "Login/Login":
                return login(c, q, r);
            case "Login/Alt":
                return alt(c, q, r);
            case "Recovery/IsUserExists":
                return r.put("exists", store.account(login) != null);
            case "Register/GetSMS":
                if (store.account(login) != null) {
                    throw new Refused("UserExists");
                }
                store.sendSms(phone(login));
                return r.put("comment", "Success");
            case "Register/CheckSMS":
                if (!store.checkSms(login, q.optString("smspin"), false)) {
                    throw new Refused("InvalidSMSPin");
                }
                return r;
            case "Register/Desktop":
            case "Register/Mobile":
                return register(c, q, r, request.endsWith("Mobile"));
            case "Recovery/GetData":
                return recoveryData(q, r);
            case "Recovery/Start":
                return recoveryStart(q, r);
            case "Crypto/CheckKeyServer":
                return r.put("data", store.sign(hex(q.getString("data"))).toString());
            case "TroublesLogger/SendLogs":
                synchronized (store) {
                    store.logs.add(q.toString());
                }
                Server.log("log received from " + login);
                return r;
            default:
                return withAccount(c, request, q, r);
        }
    }

    /** Requests of a socket bound to a login by Login/Alt. */
    private JSONObject withAccount(Conn c, String request, JSONObject q, JSONObject r) throws Exception {
        Store.Account a = store.account(c.login);
        JSONObject call = callHandlers.handle(c, a, request, q, r);
        if (call != null) {
            return call;
        }
        JSONObject file = files.handle(c, a, request, q, r);
        if (file != null) {
            return file;
        }
        JSONObject chat = a == null ? null : chats.handle(a, request, q, r);
        if (chat != null) {
            return chat;
        }
        switch (request) {
            case "Profile/GetStatus":
                return r.put("data", need(a).status);
            case "Profile/GetAvatar":
                return r.put("data", need(a).avatar);
            case "Profile/GetStatusMessage":
                return r.put("data", need(a).statusMessage);
            case "Profile/Get":
                return r.put("data", need(a).profile.toString());
            case "Devices/Get":
                return r.put("data", devices(need(a)));
            case "Devices/Set":
                return setDevice(need(a), q, r);
            case "Devices/SoftwareMinMax":
                return r.put("data", new JSONObject().put("min", minVersion));
            case "Security/Get":
                return r.put("data", need(a).security.toString());
            case "Security/Set":
                need(a);
                synchronized (store) {
                    for (Iterator<String> keys = q.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("action") && !key.equals("subaction") && !key.equals("id")) {
                            a.security.put(key, q.get(key));
                        }
                    }
                }
                return r;
            case "Security/RefreshBillingData":
                need(a);
                return r;
            case "Security/GetBillingData":
                return r.put("billingData", new JSONObject().put("allowed_balance", need(a).balance).put("inum", "null"));
            case "Crypto/IsExists":
                synchronized (store) {
                    need(a);
                    r.put("comment", a.key != null ? "KeySet" : "NoKey").put("currentdate", Store.date(new Date()))
                            .put("enabled", Boolean.toString(a.paidUntil != null && a.paidUntil.after(new Date())));
                    return paidUntil(a, r);
                }
            case "Crypto/GetCheck":
                synchronized (store) {
                    need(a).challenge = Hex.toHexString(Store.random(32));
                    return r.put("data", a.challenge);
                }
            case "Crypto/SetKey":
                return settings.keySet(a, setKey(need(a), q.getJSONObject("key"), q.getJSONObject("sig"), r));
            case "Crypto/CheckKey":
                if (need(a).key == null) {
                    throw new Refused("NoKey");
                }
                return settings.checkKey(a, r, () -> setKey(a, a.key, q.getJSONObject("sig"), r));
            case "ContactList/Get":
                synchronized (store) {
                    return r.put("contactlist", new JSONObject(need(a).contacts.toString()))
                            .put("phonecontactlist", new JSONObject(a.phoneContacts.toString()));
                }
            case "GroupChats/GetGroups":
                return r.put("data", new JSONObject().put("rooms", rooms(need(a))).toString());
            case "GroupChats/Dialogs":
                return r.put("data", dialogs(need(a), true));
            case "Chats/Dialogs":
                return r.put("data", dialogs(need(a), false));
            case "Chats/Calls":
                return r.put("data", calls(need(a))).put("dataSIP", new JSONObject().put("list", new JSONArray()));
            default:
                JSONObject own = settings.handle(a, request, q, r);
                return own != null ? own : new ContactsHandlers(store, pusher).handle(a, request, q, r);
        }
    }

    private static Store.Account need(Store.Account a) throws Refused {
        if (a == null) {
            throw new Refused("Invalid Session");
        }
        return a;
    }

    private static String hex(String text) throws Refused {
        if (!text.matches("[0-9a-fA-F]+")) {
            throw new Refused("InvalidData");
        }
        return text;
    }

    private static String phone(String login) throws Refused {
        if (!login.matches("\\+[0-9]{9,15}")) {
            throw new Refused("InvalidPhone");
        }
        return login;
    }

    private String decrypt(JSONObject q, String field) throws Refused {
        try {
            return Store.decrypt(store.nodeKey, q.getJSONObject(field));
        } catch (Exception e) {
            throw new Refused("Crypto");
        }
    }

    /** Password login: the password JCipher for the node key, the session back for "pub". */
    private JSONObject login(Conn c, JSONObject q, JSONObject r) throws Exception {
        Store.Account a = store.account(q.optString("login"));
        String password = decrypt(q, "password");
        if (a == null || !password.equals(a.password)) {
            throw new Refused("InvalidPassword");
        }
        if ("false".equals(a.security.optString("loginenabled"))) {
            // Disabled by the destroy PIN (Security/Set loginenabled=false).
            throw new Refused("AccountDisabled");
        }
        store.addDevice(a, q, c.ip);
        return r.put("session", Store.encrypt(q.getJSONObject("pub"), store.newSession(a.login)));
    }

    /** Session login on any socket: the session JCipher for the node key binds the socket. */
    private JSONObject alt(Conn c, JSONObject q, JSONObject r) throws Exception {
        String session = decrypt(q, "session");
        String login = store.sessionLogin(session);
        if (login == null || !login.equals(q.optString("login"))) {
            throw new Refused("InvalidSession");
        }
        c.login = login;
        c.device = q.optString("deviceuid");
        PushHandlers.bound(c, session);
        if (bound.add(session)) {
            entered(login, c.device);
        }
        if ("/Chats".equals(c.path)) {
            // The messages that came while the login was signed out (or are still unread) follow the answer.
            files.queue(c, chats.stillNew(login));
        }
        synchronized (store) {
            // Another device of the login still gets the pushes: the login is in on two at once.
            for (Map.Entry<String, JSONObject> d : store.account(login).devices.entrySet()) {
                if (!d.getKey().equals(c.device) && "true".equals(d.getValue().optString("push"))) {
                    r.put("sync", "Double");
                }
            }
        }
        return r;
    }

    /** The login has logged in on a device: its other devices are told on their contacts link. */
    void entered(String login, String device) throws Exception {
        others.push(login, "/Cls", device, new JSONObject().put("action", "EnterAnotherDevice"));
    }

    /** Register/Desktop (login, password, magic word) and Register/Mobile (phone and SMS code). */
    private JSONObject register(Conn c, JSONObject q, JSONObject r, boolean mobile) throws Exception {
        String login = q.optString("login");
        if (mobile && !store.checkSms(phone(login), q.optString("smspin"), false)) {
            throw new Refused("InvalidSMSPin");
        }
        String password = decrypt(q, "password");
        String magicWord = q.has("magicword") ? decrypt(q, "magicword") : "";
        Store.Account a = store.create(login, password, q.optString("nickname"), mobile ? login : "");
        if (a == null) {
            throw new Refused("LoginExists");
        }
        synchronized (store) {
            a.magicWord = magicWord;
            a.magicWordHint = q.optString("magicwordhint");
            if (mobile) {
                store.checkSms(login, q.optString("smspin"), true);
                a.security.put("policyautodetectdisabled", q.optString("autodetectdisabled", "false"));
            }
        }
        store.addDevice(a, q, c.ip);
        Server.log("registered " + login);
        return r;
    }

    /** Phone login, step 1: a code is sent to the account's number. */
    private JSONObject recoveryData(JSONObject q, JSONObject r) throws Exception {
        Store.Account a = store.account(q.optString("login"));
        if (a == null) {
            throw new Refused("NotExists");
        }
        String phone = a.profile.optString("phone");
        if (phone.isEmpty()) {
            throw new Refused("NoPhone");
        }
        store.sendSms(phone);
        return r;
    }

    /** Phone login, step 2: the code sets the new password the client made. */
    private JSONObject recoveryStart(JSONObject q, JSONObject r) throws Exception {
        Store.Account a = store.account(q.optString("login"));
        if (a == null) {
            throw new Refused("NotExists");
        }
        String password = decrypt(q, "password");
        if (!store.checkSms(a.profile.optString("phone"), q.optString("smspin"), true)) {
            throw new Refused("!CorrectSMSPin");
        }
        synchronized (store) {
            a.password = password;
        }
        return r;
    }

    /** Every device by uid, and under "0" the device that gets the pushes. */
    private JSONObject devices(Store.Account a) throws Exception {
        synchronized (store) {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, JSONObject> device : a.devices.entrySet()) {
                data.put(device.getKey(), new JSONObject(device.getValue().toString()));
                if ("true".equals(device.getValue().optString("push"))) {
                    data.put("0", new JSONObject(device.getValue().toString())
                            .put("currentpushuid", device.getValue().optString("pushuid")));
                }
            }
            return data;
        }
    }

    private JSONObject setDevice(Store.Account a, JSONObject q, JSONObject r) throws Exception {
        synchronized (store) {
            JSONObject device = a.devices.get(q.optString("device"));
            if (device == null) {
                throw new Refused("NoDevice");
            }
            JSONObject data = q.getJSONObject("data");
            if ("true".equals(data.optString("push"))) {
                for (JSONObject other : a.devices.values()) {
                    other.put("push", "false");
                }
            }
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.put(key, data.get(key));
            }
            return r;
        }
    }

    /** Key set-up and check: the user's signature over the last challenge, ours over X||Y. */
    private JSONObject setKey(Store.Account a, JSONObject key, JSONObject sig, JSONObject r) throws Exception {
        synchronized (store) {
            String challenge = a.challenge;
            a.challenge = null;
            if (challenge == null || !Store.verify(key, challenge, sig)) {
                throw new Refused("InvalidSignature");
            }
            a.key = new JSONObject().put("type", "pub").put("x", key.getString("x").toLowerCase())
                    .put("y", key.getString("y").toLowerCase());
            return paidUntil(a, r.put("data", store.sign(a.key.getString("x") + a.key.getString("y")).toString()));
        }
    }

    private static JSONObject paidUntil(Store.Account a, JSONObject r) throws Exception {
        return a.paidUntil == null ? r : r.put("publickeydateend", Store.date(a.paidUntil));
    }

    private JSONObject rooms(Store.Account a) throws Exception {
        synchronized (store) {
            JSONObject rooms = new JSONObject();
            for (Map.Entry<String, JSONObject> room : store.rooms.entrySet()) {
                if (ChatHandlers.isMember(room.getValue(), a.login)) {
                    rooms.put(room.getKey(), room.getValue());
                }
            }
            return rooms;
        }
    }

    /** The last message of each dialog (per opponent, or per room for groups). */
    private JSONObject dialogs(Store.Account a, boolean groups) throws Exception {
        synchronized (store) {
            JSONObject last = new JSONObject();
            for (JSONObject m : store.messages.values()) {
                String room = m.optString("roomid");
                boolean mine = groups ? !room.isEmpty() && store.rooms.containsKey(room) && ChatHandlers.isMember(store.rooms.get(room), a.login)
                        : room.isEmpty() && (a.login.equals(m.optString("sender")) || a.login.equals(m.optString("reciever")));
                if (mine) {
                    String dialog = groups ? room : a.login.equals(m.optString("sender")) ? m.optString("reciever") : m.optString("sender");
                    last.put(dialog, m);
                }
            }
            JSONObject data = new JSONObject();
            for (Iterator<String> keys = last.keys(); keys.hasNext(); ) {
                JSONObject m = last.getJSONObject(keys.next());
                data.put(groups ? m.getString("roomid") : m.getString("id"), m);
            }
            return data;
        }
    }

    /** The call start, end and missed entries of the account's 1:1 messages. */
    private JSONObject calls(Store.Account a) throws Exception {
        synchronized (store) {
            JSONObject data = new JSONObject();
            for (JSONObject m : store.messages.values()) {
                if (m.optString("type").matches("(audio|video)call(start|end|missed)")
                        && (a.login.equals(m.optString("sender")) || a.login.equals(m.optString("reciever")))) {
                    data.put(m.getString("id"), m);
                }
            }
            return data;
        }
    }

    /** Marks an account paid for a year (subscription and a balance), or unpaid. */
    void setPaid(String login, boolean paid) throws Refused {
        Store.Account a = need(store.account(login));
        synchronized (store) {
            a.paidUntil = paid ? new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)) : null;
            a.balance = paid ? "100" : "0";
        }
    }
}
