// Stand-in for the app's server, which can't be had: the push socket (port 3128, /Push). A frame
// for a login's main socket that finds none open (the app is in the background and has closed it)
// is relayed to the login's push socket, as the app's push client reads it:
// {"action":"GCM","subaction":"Push","data":{"key1":title,"key2":text,"payload":"<JSON text>"}}.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

final class PushHandlers implements Handlers.Pusher {

    private static volatile PushHandlers running;

    private final Handlers.Pusher sockets;
    /** The session each login's push socket logged in with: the key of the messages it gets. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    PushHandlers(Handlers.Pusher sockets) {
        this.sockets = sockets;
        running = this;
    }

    /** Login/Alt on a push socket. */
    static void bound(Handlers.Conn c, String session) {
        if (running != null && "/Push".equals(c.path)) {
            running.sessions.put(c.login, session);
        }
    }

    @Override
    public int push(String login, String path, JSONObject frame) {
        int sent = sockets.push(login, path, frame);
        if (sent == 0 && !"/Push".equals(path)) {
            try {
                relay(login, frame);
            } catch (Exception e) {
                Server.log("push relay failed: " + e);
            }
        }
        return sent;
    }

    /** The frames the app raises a notification for; others (call signals, statuses) are not relayed. */
    private void relay(String login, JSONObject frame) throws Exception {
        String action = frame.optString("action");
        JSONObject data = frame.optJSONObject("data");
        if (data == null) {
            return;
        }
        if (action.equals("ProfileNewNotification") && frame.optString("subaction").equals("Type")) {
            String type = data.optString("type");
            if (type.equals("getauth") || type.equals("auth")) {
                relay(login, type.equals("getauth") ? "request" : "confirm", data.optString("user"), null);
            }
        } else if (action.endsWith("ChatsNewMessage")) {
            String type = data.optString("type").replace("offer", "");
            if (type.matches("message|file|(audio|video)call(missed)?")) {
                relay(login, (action.startsWith("Group") ? "group" : "") + type, data.optString("sender"), data);
            }
        }
    }

    private int relay(String login, String type, String sender, JSONObject message) throws Exception {
        JSONObject payload = new JSONObject().put("type", type).put("sender", sender).put("reciever", login)
                .put("silence", false);
        if (message != null) {
            boolean encrypted = "true".equals(message.optString("encrypted"));
            payload.put("encrypted", encrypted).putOpt("roomid", message.opt("roomid"));
            if (encrypted) {
                // End-to-end encrypted already: the MessageData as escaped JSON text.
                String quoted = JSONObject.quote(message.toString());
                payload.put("message", quoted.substring(1, quoted.length() - 1));
            } else {
                // Otherwise AES-256-CBC with the SHA-256 of the session (Crypto.decrypt(message, session, iv)).
                byte[] iv = Store.random(16);
                byte[] key = MessageDigest.getInstance("SHA-256").digest(sessions.getOrDefault(login, "").getBytes(StandardCharsets.UTF_8));
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                payload.put("message", Hex.toHexString(aes.doFinal(message.toString().getBytes(StandardCharsets.UTF_8))))
                        .put("iv", Hex.toHexString(iv));
            }
        }
        return sockets.push(login, "/Push", new JSONObject().put("action", "GCM").put("subaction", "Push")
                .put("data", new JSONObject().put("key1", sender).put("key2", type).put("payload", payload.toString())));
    }
}
