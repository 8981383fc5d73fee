// Stand-in for the app's server: calls. Chats/SendData and GroupChats/SendData of a call type are
// relayed to the other side as ChatsNewMessage / GroupChatsNewMessage pushes (start, end and missed
// are kept for Chats/Calls); SIP/Offer and SIP/Bye on /Tel are answered as the phone's far end,
// which also rings the account (phoneCall) and leaves a voice mail when the call is not taken.
// Security/GetRate answers from a small tariff table.
package standin;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallHandlers {

    private static final String SIGNAL = "(audio|video)call[a-z]+";
    private static final String HISTORY = "(audio|video)call(start|end|missed)";

    private final Store store;
    private final Handlers handlers;
    private int lastId = 1000000;

    /** Per-minute rate and country by number prefix; the longest prefix that fits wins. */
    private static final String[][] TARIFFS = {
            {"1", "0.02", "USA"}, {"44", "0.03", "United Kingdom"}, {"49", "0.03", "Germany"},
            {"33", "0.04", "France"}, {"7", "0.05", "Russia"}, {"380", "0.09", "Ukraine"}};
    /** A voice mail lasts this long; the far end is silent. */
    private static final int MAIL_SECONDS = 5;

    /** Per login: its voice mails by id; the number of a phone call ringing it or talking to it. */
    private final Map<String, Map<Integer, JSONObject>> voiceMails = new HashMap<>();
    private final Map<String, String> ringing = new HashMap<>();
    private final Map<String, String> talking = new HashMap<>();
    private int lastMailId;

    CallHandlers(Store store, Handlers handlers) {
        this.store = store;
        this.handlers = handlers;
    }

    /** The reply fields, or null when the request is not a call request. */
    JSONObject handle(Handlers.Conn c, Store.Account a, String request, JSONObject q, JSONObject r) throws Exception {
        if (a != null && request.startsWith("SIP/")) {
            return sip(a, request, q.optJSONObject("data"), r);
        }
        if (a != null && request.matches("Security/GetRate|Chats/(GetVoiceMail|GetVoiceMessage|VoiceRead|VoiceDelete)")) {
            return request.equals("Security/GetRate") ? rate(q.optString("destination"), r) : voiceMail(a, request, q, r);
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
                synchronized (ringing) {
                    talking.put(a.login, digits(callee));
                }
                handlers.pusher.push(a.login, "/Tel", new JSONObject().put("action", "SIP").put("subaction", "RemoteAnswer")
                        .put("data", new JSONObject().put("answer", answer.toString()).put("callee", callee).put("candidates", candidates)));
                return r;
            case "SIP/Answer":
                synchronized (ringing) {
                    if (digits(data.optString("caller")).equals(ringing.get(a.login))) {
                        talking.put(a.login, ringing.remove(a.login));
                    }
                }
                return r;
            case "SIP/Bye":
                // A call hung up while it still rang: the caller leaves a voice mail.
                String number = digits(data.optString("callee"));
                synchronized (ringing) {
                    if (number.equals(ringing.get(a.login))) {
                        leaveVoiceMail(number, a.login);
                    }
                    ringing.remove(a.login);
                    talking.remove(a.login);
                }
                return r;
            default:
                return null;
        }
    }

    /**
     * A phone number calls the login: its SIP sockets get the offer. Returns how many got it (the
     * call rings only if one did).
     */
    int phoneCall(String number, String login) throws Exception {
        JSONObject offer = new JSONObject().put("type", "offer")
                .put("sdp", "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 40000 RTP/SAVPF 0\r\na=mid:audio\r\na=sendrecv\r\n");
        JSONArray candidates = new JSONArray().put(new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0").toString());
        synchronized (ringing) {
            int got = handlers.pusher.push(login, "/Tel", new JSONObject().put("action", "SIP").put("subaction", "RemoteOffer")
                    .put("data", new JSONObject().put("offer", offer.toString()).put("caller", "+" + digits(number))
                            .put("candidates", candidates)));
            if (got > 0) {
                ringing.put(login, digits(number));
            }
            return got;
        }
    }

    /** Stores a silent MP3 message (MPEG-1 layer III frames, 32 kbit/s, 32 kHz, mono). */
    private void leaveVoiceMail(String number, String login) throws Exception {
        int frames = MAIL_SECONDS * 32000 / 1152;
        byte[] mp3 = new byte[frames * 144];
        for (int i = 0; i < mp3.length; i += 144) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = 0x18;
            mp3[i + 3] = (byte) 0xC0;
        }
        JSONObject mail = new JSONObject().put("from", number).put("to", login).put("size", mp3.length).put("heard", 0)
                .put("duration", MAIL_SECONDS).put("calldate", (int) (System.currentTimeMillis() / 1000));
        int id;
        synchronized (voiceMails) {
            id = ++lastMailId;
            voiceMails.computeIfAbsent(login, l -> new LinkedHashMap<>())
                    .put(id, new JSONObject(mail.toString()).put("mp3", Base64.getEncoder().encodeToString(mp3)));
        }
        handlers.pusher.push(login, "/Chats", new JSONObject().put("action", "ChatsNewVoiceMessage")
                .put("data", mail.put("id", Integer.toString(id))));
    }

    /** The list (without the sound), one message's sound, marking one heard, or deleting one. */
    private JSONObject voiceMail(Store.Account a, String request, JSONObject q, JSONObject r) throws Exception {
        synchronized (voiceMails) {
            Map<Integer, JSONObject> mails = voiceMails.computeIfAbsent(a.login, l -> new LinkedHashMap<>());
            if (request.equals("Chats/GetVoiceMail")) {
                JSONObject data = new JSONObject();
                for (Map.Entry<Integer, JSONObject> e : mails.entrySet()) {
                    JSONObject m = new JSONObject(e.getValue().toString());
                    m.remove("mp3");
                    data.put(e.getKey().toString(), m);
                }
                return r.put("data", data);
            }
            JSONObject mail = mails.get(q.optInt("DBid", -1));
            if (mail == null) {
                throw new Handlers.Refused("NotFound");
            }
            switch (request) {
                case "Chats/GetVoiceMessage":
                    return r.put("data", mail.getString("mp3"));
                case "Chats/VoiceRead":
                    mail.put("heard", 1);
                    return r;
                default:
                    mails.remove(q.getInt("DBid"));
                    return r;
            }
        }
    }

    /** The login's phone line: "ringing", "talking" or "idle". */
    String phoneLine(String login) {
        synchronized (ringing) {
            return ringing.containsKey(login) ? "ringing" : talking.containsKey(login) ? "talking" : "idle";
        }
    }

    /** Whether the login has a voice mail from the number, and whether it was heard. */
    String voiceMailState(String login, String number) {
        synchronized (voiceMails) {
            for (JSONObject m : voiceMails.getOrDefault(login, new HashMap<>()).values()) {
                if (m.optString("from").equals(digits(number))) {
                    return m.optInt("heard") == 1 ? "heard" : "new";
                }
            }
            return "none";
        }
    }

    private static JSONObject rate(String destination, JSONObject r) throws Exception {
        String[] best = null;
        for (String[] t : TARIFFS) {
            if (digits(destination).startsWith(t[0]) && (best == null || t[0].length() > best[0].length())) {
                best = t;
            }
        }
        return r.put("data", new JSONObject().put("Rate", best == null ? "null" : best[1])
                .put("Country", best == null ? "null" : best[2]));
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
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
