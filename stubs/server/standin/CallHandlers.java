// Stand-in for the app's server: calls. Chats/SendData and GroupChats/SendData of a call type are
// relayed to the other side as ChatsNewMessage / GroupChatsNewMessage pushes (start, end and missed
// are kept for Chats/Calls); SIP/Offer and SIP/Bye on /Tel are answered as the phone's far end.
package standin;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallHandlers {

    private static final String SIGNAL = "(audio|video)call[a-z]+";
    private static final String HISTORY = "(audio|video)call(start|end|missed)";

    private final Store store;
    private final Handlers handlers;
    private int lastId = 1000000;

    CallHandlers(Store store, Handlers handlers) {
        this.store = store;
        this.handlers = handlers;
    }

    /** The reply fields, or null when the request is not a call request. */
    JSONObject handle(Handlers.Conn c, Store.Account a, String request, JSONObject q, JSONObject r) throws Exception {
        if (a != null && request.startsWith("SIP/")) {
            return sip(a, request, q.optJSONObject("data"), r);
        }
        JSONObject data = q.optJSONObject("data");
        boolean signal = data != null && (data.optString("type").matches(SIGNAL) || q.optString("type").matches(SIGNAL));
        if (a == null || !signal) {
            return null;
        }
        switch (request) {
            case "Chats/SendData":
                return signal(a, q.getString("reciever"), data, r);
            case "GroupChats/SendData":
                return groupSignal(a, q.getString("roomid"), q.getString("type"), data, r);
            default:
                return null;
        }
    }

    /** A 1:1 signal: the opponent's part goes to the receiver; start/end/missed are kept. */
    private JSONObject signal(Store.Account a, String receiver, JSONObject data, JSONObject r) throws Exception {
        if (store.account(receiver) == null) {
            throw new Handlers.Refused("UserNotExists");
        }
        String type = data.getString("type");
        JSONObject m = message(a.login, type, text(data.optJSONObject("opponent")))
                .put("reciever", receiver);
        if (type.matches(HISTORY)) {
            synchronized (store) {
                store.messages.put(m.getString("id"), new JSONObject(m.toString())
                        .put("message", new JSONObject(m.getString("message"))));
            }
        }
        handlers.pusher.push(receiver, "/Chats", new JSONObject().put("action", "ChatsNewMessage").put("data", m));
        return r;
    }

    /** A group signal: each member's part goes to that member. */
    private JSONObject groupSignal(Store.Account a, String room, String type, JSONObject data, JSONObject r) throws Exception {
        for (Iterator<String> members = data.keys(); members.hasNext(); ) {
            String member = members.next();
            JSONObject part = data.optJSONObject(member);
            if (!member.equals(a.login) && part != null && store.account(member) != null) {
                JSONObject m = message(a.login, type, text(part)).put("roomid", room);
                handlers.pusher.push(member, "/Chats", new JSONObject().put("action", "GroupChatsNewMessage").put("data", m));
            }
        }
        return r;
    }

    /**
     * The far end of a call to a phone number: an offer is answered at once from its m= lines,
     * with one loopback candidate per line; a bye ends it.
     */
    private JSONObject sip(Store.Account a, String request, JSONObject data, JSONObject r) throws Exception {
        switch (request) {
            case "SIP/Offer":
                String callee = data.getString("callee");
                JSONObject offer = data.get("offer") instanceof JSONObject ? data.getJSONObject("offer")
                        : new JSONObject(data.getString("offer"));
                StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
                JSONArray candidates = new JSONArray();
                for (String line : offer.getString("sdp").split("\r?\n")) {
                    if (line.startsWith("m=")) {
                        String kind = line.substring(2).split(" ")[0];
                        sdp.append(line).append("\r\na=mid:").append(kind).append("\r\na=sendrecv\r\n");
                        candidates.put(new JSONObject().put("sdpMid", kind).put("sdpMLineIndex", candidates.length())
                                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0").toString());
                    }
                }
                JSONObject answer = new JSONObject().put("type", "answer").put("sdp", sdp.toString());
                handlers.pusher.push(a.login, "/Tel", new JSONObject().put("action", "SIP").put("subaction", "RemoteAnswer")
                        .put("data", new JSONObject().put("answer", answer.toString()).put("callee", callee).put("candidates", candidates)));
                return r;
            case "SIP/Bye":
                return r;
            default:
                return null;
        }
    }

    private JSONObject message(String sender, String type, String text) throws Exception {
        return new JSONObject().put("type", type).put("message", text).put("sender", sender)
                .put("encrypted", "false").put("datetime", Store.date(new Date())).put("id", Integer.toString(nextId()));
    }

    /** The message of one side as text ("{}" when there is none). */
    private static String text(JSONObject part) {
        Object message = part == null ? null : part.opt("message");
        return message == null ? "{}" : message.toString();
    }

    private int nextId() {
        synchronized (store) {
            for (String id : store.messages.keySet()) {
                if (id.matches("[0-9]{1,9}")) {
                    lastId = Math.max(lastId, Integer.parseInt(id));
                }
            }
            return ++lastId;
        }
    }
}
