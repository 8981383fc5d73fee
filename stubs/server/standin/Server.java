// Stand-in for the app's server, which can't be had: wss (TLS with the chain pinned in the app's
// assets cert1..cert3) on <host>:8080 (/Auth, /Reg, /Cls, /Chats, /Tel, /Bal, /Fls, /Log) and
// <host>:3128 (/Push), one JSON object per text frame, and the API for the start command and tests.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.util.encoders.Hex;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with {@code Server.start(host)}; the app finds it through the system property
 * {@value #PROPERTY} set to {@link #setting()} before the app starts.
 */
public final class Server {

    /** The app's setting: "<host>,<keyX>,<keyY>" (address and signing public key). */
    public static final String PROPERTY = "im.sum.server";
    static final int PORT = 8080;
    static final int PUSH_PORT = 3128;
    private static final List<String> PATHS = Arrays.asList("/Auth", "/Reg", "/Cls", "/Chats", "/Tel", "/Bal", "/Fls", "/Log");
    private static final String KEY_STORE = "server.p12";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    /**
     * What start() hands out. The running server is registered JVM-wide (platform MBean server),
     * so start() from another class loader, such as another Robolectric sandbox, finds it.
     */
    public interface Control {
        String setting();

        String lastSmsCode(String phone);

        void setPaid(String login, boolean paid);

        void register(String login, String password);

        void befriend(String a, String b);

        int phoneCall(String number, String login);

        String voiceMail(String login, String number);

        String phoneLine(String login);

        String send(String login, String request);

        int drop(String login);

        String logs(String login);

        void device(String login, String uid, String pushUid);

        void enter(String login, String uid);

        void minVersion(String version);

        void stop();
    }

    private final Control control;

    private Server(Control control) {
        this.control = control;
    }

    public static Server start() {
        return start("127.0.0.1");
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized Server start(String host) {
        try {
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("standin:type=Server");
            if (!beans.isRegistered(name)) {
                beans.registerMBean(new StandardMBean(new Running(host == null ? "127.0.0.1" : host, name), Control.class), name);
            }
            return new Server(JMX.newMBeanProxy(beans, name, Control.class));
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(PROPERTY + "=" + start(args.length > 0 ? args[0] : "127.0.0.1").setting());
    }

    /** The value of the app's setting {@value #PROPERTY} for this server. */
    public String setting() {
        return control.setting();
    }

    /** The last SMS code "sent" to the number (also printed to the log). */
    public String lastSmsCode(String phone) {
        return control.lastSmsCode(phone);
    }

    /** Marks an account paid (subscription for a year and a balance) or unpaid. */
    public void setPaid(String login, boolean paid) {
        control.setPaid(login, paid);
    }

    /**
     * Registers a login with a password, through the same handlers as Register/Desktop (or, for a
     * phone number "+...", Register/GetSMS and Register/Mobile).
     */
    public void register(String login, String password) {
        control.register(login, password);
    }

    /** Makes two registered logins each other's authorized contacts. */
    public void befriend(String a, String b) {
        control.befriend(a, b);
    }

    /** A phone number calls the login (SIP); returns how many of its sockets got the call. */
    public int phoneCall(String number, String login) {
        return control.phoneCall(number, login);
    }

    /** The login's phone line (SIP): "ringing", "talking" or "idle". */
    public String phoneLine(String login) {
        return control.phoneLine(login);
    }

    /** The login's voice mail from the number: "none", "new" or "heard". */
    public String voiceMail(String login, String number) {
        return control.voiceMail(login, number);
    }

    /** A request of the login's other device (a JSON text with action, subaction, id); returns the reply. */
    public String send(String login, String request) {
        return control.send(login, request);
    }

    /** Closes the login's sockets on the main port, as a lost connection does; returns how many. */
    public int drop(String login) {
        return control.drop(login);
    }

    /** The log files the login's app sent (TroublesLogger/SendLogs), joined. */
    public String logs(String login) {
        return control.logs(login);
    }

    /** Adds the login's other phone, which then gets the pushes. */
    public void device(String login, String uid, String pushUid) {
        control.device(login, uid, pushUid);
    }

    /** The login logs in on its other device; the devices it was in on before are told. */
    public void enter(String login, String uid) {
        control.enter(login, uid);
    }

    /** The oldest app version the server still allows; older or equal ones are told to update. */
    public void minVersion(String version) {
        control.minVersion(version);
    }

    public void stop() {
        control.stop();
    }

    static void log(String text) {
        System.out.println("[standin] " + text);
    }

    static final class Running implements Control {
        private final String host;
        private final ObjectName name;
        private final Store store = new Store();
        private final Handlers handlers = new Handlers(store);
        /** Replies by socket login, path and request text, so a re-sent request is answered again, not applied twice. */
        private final Map<String, String> replies = new LinkedHashMap<String, String>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > 2000;
            }
        };
        private final Port main;
        private final Port push;

        Running(String host, ObjectName name) {
            this.host = host;
            this.name = name;
            SSLContext tls = tls();
            main = new Port(PORT, PATHS, tls);
            push = new Port(PUSH_PORT, Collections.singletonList("/Push"), tls);
            main.open();
            try {
                push.open();
            } catch (RuntimeException e) {
                main.close();
                throw e;
            }
            handlers.pusher = new PushHandlers(this::push);
            handlers.others = this::push;
            log("listening on wss://" + host + ":" + PORT + " and :" + PUSH_PORT + ", " + PROPERTY + "=" + setting());
        }

        private static SSLContext tls() {
            try (InputStream in = keyStore()) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, KEY_STORE_PASSWORD);
                KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                managers.init(keys, KEY_STORE_PASSWORD);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(managers.getKeyManagers(), null, null);
                // Sets up the provider's TLS classes now, while the JVM's security providers are as
                // they are at start (Robolectric may put Conscrypt first later).
                tls.createSSLEngine();
                return tls;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in key store " + KEY_STORE, e);
            }
        }

        /** From the class path, else from the source folder (Maven's working directory is the project). */
        private static InputStream keyStore() throws IOException {
            InputStream in = Server.class.getResourceAsStream(KEY_STORE);
            return in != null ? in : new FileInputStream("stubs/server/standin/" + KEY_STORE);
        }

        @Override
        public String setting() {
            try {
                JSONObject key = Store.pub(store.signKey);
                return host + "," + key.getString("x") + "," + key.getString("y");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String lastSmsCode(String phone) {
            return store.lastSms(phone);
        }

        @Override
        public void setPaid(String login, boolean paid) {
            try {
                handlers.setPaid(login, paid);
            } catch (Handlers.Refused e) {
                throw new IllegalArgumentException(e.getMessage() + ": " + login);
            }
            // Unasked, so without id: the app's auth socket then reloads its billing data.
            for (WebSocket ws : main.getConnections()) {
                Handlers.Conn c = ws.getAttachment();
                if (c != null && login.equals(c.login) && "/Auth".equals(c.path)) {
                    ws.send("{\"action\":\"Security\",\"subaction\":\"BillingUpdate\"}");
                }
            }
        }

        @Override
        public void register(String login, String password) {
            try {
                String hash = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
                JSONObject q = new JSONObject().put("login", login).put("nickname", login)
                        .put("password", Store.encrypt(Store.pub(store.nodeKey), hash));
                Handlers.Conn c = new Handlers.Conn("/Reg", host);
                synchronized (replies) {
                    // A phone number registers as the phone screens do: with an SMS code.
                    if (login.startsWith("+")) {
                        handlers.handle(c, "Register/GetSMS", q);
                        handlers.handle(c, "Register/Mobile", q.put("smspin", store.lastSms(login)));
                    } else {
                        handlers.handle(c, "Register/Desktop", q);
                    }
                }
            } catch (Handlers.Refused e) {
                throw new IllegalArgumentException(e.getMessage() + ": " + login);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void befriend(String a, String b) {
            try {
                handlers.chats.befriend(a, b);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage() + ": " + a + ", " + b);
            }
        }

        @Override
        public int phoneCall(String number, String login) {
            try {
                return handlers.callHandlers.phoneCall(number, login);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String phoneLine(String login) {
            return handlers.callHandlers.phoneLine(login);
        }

        @Override
        public String voiceMail(String login, String number) {
            return handlers.callHandlers.voiceMailState(login, number);
        }

        @Override
        public String send(String login, String request) {
            Handlers.Conn c = new Handlers.Conn("/Chats", host);
            c.login = login;
            return answer(c, request);
        }

        @Override
        public int drop(String login) {
            int dropped = 0;
            for (WebSocket ws : main.getConnections()) {
                Handlers.Conn c = ws.getAttachment();
                if (c != null && login.equals(c.login)) {
                    ws.close(CloseFrame.GOING_AWAY, "dropped");
                    dropped++;
                }
            }
            log("dropped " + dropped + " sockets of " + login);
            return dropped;
        }

        @Override
        public String logs(String login) {
            StringBuilder logs = new StringBuilder();
            synchronized (store) {
                for (String sent : store.logs) {
                    try {
                        JSONObject q = new JSONObject(sent);
                        if (login.equals(q.optString("login"))) {
                            logs.append(q.optString("data"));
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return logs.toString();
        }

        @Override
        public void device(String login, String uid, String pushUid) {
            try {
                synchronized (store) {
                    Store.Account a = store.account(login);
                    store.addDevice(a, new JSONObject().put("deviceuid", uid).put("devicepushuid", pushUid)
                            .put("devicename", uid).put("os", "AND"), host);
                    for (Map.Entry<String, JSONObject> d : a.devices.entrySet()) {
                        d.getValue().put("push", Boolean.toString(d.getKey().equals(uid)));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void enter(String login, String uid) {
            try {
                handlers.entered(login, uid);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void minVersion(String version) {
            Handlers.minVersion = version;
        }

        @Override
        public void stop() {
            main.close();
            push.close();
            try {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
            } catch (JMException ignored) {
                // already stopped
            }
            log("stopped");
        }

        /** The reply to one text frame, or null for a frame that gets none. */
        String answer(Handlers.Conn c, String text) {
            JSONObject q;
            try {
                q = new JSONObject(text);
            } catch (JSONException e) {
                log(c.path + ": not a JSON object, ignored: " + text);
                return null;
            }
            Object id = q.opt("id");
            String request = q.optString("action") + "/" + q.optString("subaction");
            if (id == null) {
                log(c.path + " " + request + " without id, not answered");
                return null;
            }
            // Login/Alt binds the socket it comes on, so it is applied again each time.
            String key = "Login/Alt".equals(request) ? null : c.login + " " + c.path + " " + text;
            synchronized (replies) {
                String old = key == null ? null : replies.get(key);
                if (old != null) {
                    log(c.path + " " + request + " id=" + id + " again, same answer");
                    return old;
                }
                JSONObject reply = reply(c, request, q, id.toString());
                if (key != null) {
                    replies.put(key, reply.toString());
                }
                log(c.path + " " + request + " id=" + id + " -> " + reply.optString("status") + " " + reply.optString("comment"));
                return reply.toString();
            }
        }

        private JSONObject reply(Handlers.Conn c, String request, JSONObject q, String id) {
            try {
                JSONObject reply = new JSONObject().put("id", id).putOpt("action", q.opt("action")).putOpt("subaction", q.opt("subaction"));
                JSONObject fields;
                try {
                    fields = handlers.handle(c, request, q);
                    if (fields == null) {
                        log("NOT SUPPORTED on " + c.path + ": " + text(q));
                        fields = new JSONObject().put("status", "Error").put("comment", "NotSupported: " + request + " is not supported by the stand-in server");
                    }
                } catch (Handlers.Refused e) {
                    fields = new JSONObject().put("status", "Error").put("comment", e.getMessage());
                } catch (Exception e) {
                    log(c.path + " " + request + " failed: " + e + " in " + text(q));
                    fields = new JSONObject().put("status", "Error").put("comment", "InvalidRequest");
                }
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String field = keys.next();
                    reply.put(field, fields.get(field));
                }
                return reply;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private int push(String login, String path, JSONObject frame) {
            return push(login, path, null, frame);
        }

        private int push(String login, String path, String exceptDevice, JSONObject frame) {
            int sent = 0;
            for (WebSocket ws : ("/Push".equals(path) ? push : main).getConnections()) {
                Handlers.Conn c = ws.getAttachment();
                if (c != null && path.equals(c.path) && login.equals(c.login) && ws.isOpen()
                        && (exceptDevice == null || !exceptDevice.equals(c.device))) {
                    ws.send(frame.toString());
                    sent++;
                }
            }
            log("push to " + login + " on " + path + " (" + sent + " sockets): " + text(frame));
            return sent;
        }

        /** The request as logged: long fields (ciphers, files) cut short. */
        private static String text(JSONObject q) {
            String text = q.toString();
            return text.length() > 2000 ? text.substring(0, 2000) + "..." : text;
        }

        /** One wss port with its paths. */
        private final class Port extends WebSocketServer {
            private final List<String> paths;
            private final CountDownLatch started = new CountDownLatch(1);
            private volatile Exception failure;

            Port(int port, List<String> paths, SSLContext tls) {
                super(new InetSocketAddress(host, port));
                this.paths = paths;
                setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
                setReuseAddr(true);
            }

            void open() {
                start();
                try {
                    if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
                        close();
                        throw new IllegalStateException("cannot listen on " + getAddress(), failure);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }

            void close() {
                try {
                    stop(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket ws, ClientHandshake handshake) {
                String path = handshake.getResourceDescriptor().replaceFirst("\\?.*", "");
                if (!paths.contains(path)) {
                    log("unknown path " + path + " on port " + getPort() + ", closed");
                    ws.close(CloseFrame.POLICY_VALIDATION, "unknown path");
                    return;
                }
                ws.setAttachment(new Handlers.Conn(path, ws.getRemoteSocketAddress().getAddress().getHostAddress()));
                log(path + " opened");
                if ("/Bal".equals(path)) {
                    // The node list, unasked: this server is the only node.
                    ws.send("{\"status\":\"Success\",\"nodes\":{\"1\":" + JSONObject.quote(host) + "}}");
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                Handlers.Conn c = ws.getAttachment();
                String reply = c == null ? null : answer(c, text);
                if (reply != null && ws.isOpen()) {
                    ws.send(reply);
                }
                if (c != null) {
                    handlers.files.flush(c, ws);
                }
            }

            @Override
            public void onMessage(WebSocket ws, ByteBuffer data) {
                Handlers.Conn c = ws.getAttachment();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                String reply = null;
                try {
                    // File parts, on /Fls only.
                    reply = c != null && "/Fls".equals(c.path) ? handlers.files.part(c, bytes) : null;
                } catch (Exception e) {
                    log("/Fls part failed: " + e);
                }
                if (reply == null) {
                    log("NOT SUPPORTED: binary frame of " + bytes.length + " bytes on " + (c == null ? "?" : c.path));
                } else if (ws.isOpen()) {
                    ws.send(reply);
                }
            }

            @Override
            public void onClose(WebSocket ws, int code, String reason, boolean remote) {
                Handlers.Conn c = ws.getAttachment();
                if (c != null) {
                    log(c.path + " closed" + (c.login == null ? "" : " (" + c.login + ")") + ": " + code);
                }
            }

            @Override
            public void onError(WebSocket ws, Exception e) {
                if (ws == null) {
                    failure = e;
                    started.countDown();
                } else {
                    log("socket error: " + e);
                }
            }
        }
    }
}
