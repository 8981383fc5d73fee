/*
 * Keeps at most one live Socket, an inner java-websocket client, under this object's lock. connect
 * and reconnectToAddress put a new Socket in place and close the old one outside the lock; the old
 * one is marked replaced, so its late callbacks reach no listener. reconnect does the same after
 * RECONNECT_DELAY_MS on a daemon single-thread executor, which closeHandlerThread stops for good.
 * Text and binary sends go only to an open Socket; otherwise they are logged and dropped. On
 * close, the Socket picks the CloseCode in this order: a local close or close code NORMAL, then an
 * SSL or certificate error anywhere in the cause chain of the first recorded error, then a
 * connection that never opened, and otherwise ABNORMAL.
 */
package com.codebutler.android_websockets;

import android.util.Log;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the android_websockets client library (the fork this app used), which no registry
 * serves. Every connect opens a fresh org.java-websocket client on the given ws:// or wss:// URI and
 * passes its events to the Listener; each connection reports one onDisconnect.
 */
public class WebSocketClient {

    private static final String TAG = "WebSocketClient";
    /** Wait before a reconnect, so that a server that is down gives no tight loop. */
    private static final long RECONNECT_DELAY_MS = 1500;

    private static TrustManager[] trustManagers;

    public enum CloseCode {
        NORMAL, SSL, CONNECT_EXCEPTION, ABNORMAL
    }

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(CloseCode code, Exception reason);
    }

    private final String name;
    private final Listener listener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout;
    private URI uri;
    private Socket socket;
    private ScheduledExecutorService worker;
    private ScheduledFuture<?> pending;
    private boolean workerClosed;

    public WebSocketClient(String name, Listener listener, List<BasicNameValuePair> extraHeaders,
                           PongHandler pongHandler) {
        this.name = name;
        this.listener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
    }

    /**
     * Trust managers for every later wss connection; null means the platform default.
     */
    public static void setTrustManagers(TrustManager[] tm) {
        trustManagers = tm;
    }

    /**
     * Used as the connect timeout; an idle connection is not dropped by it.
     */
    public void setSoTimeout(int millis) {
        connectTimeout = millis;
    }

    public void connect(URI uri) {
        reconnectToAddress(uri);
    }

    /**
     * Opens the last URI again after a short wait, on this client's own thread, so it may be
     * called from inside onDisconnect.
     */
    public void reconnect() {
        Socket old;
        synchronized (this) {
            if (uri == null || workerClosed) {
                return;
            }
            cancelPending();
            old = detach();
            if (worker == null) {
                worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name + "-reconnect");
                        t.setDaemon(true);
                        return t;
                    }
                });
            }
            pending = worker.schedule(new Runnable() {
                @Override
                public void run() {
                    Socket previous;
                    synchronized (WebSocketClient.this) {
                        if (workerClosed) {
                            return;
                        }
                        pending = null;
                        previous = detach();
                        open();
                    }
                    closeSocket(previous);
                }
            }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        closeSocket(old);
    }

    public void reconnectToAddress(URI uri) {
        Socket old;
        synchronized (this) {
            this.uri = uri;
            cancelPending();
            old = detach();
            open();
        }
        closeSocket(old);
    }

    /**
     * Closes the current connection; its onDisconnect reports NORMAL.
     */
    public void disconnect() {
        Socket current;
        synchronized (this) {
            cancelPending();
            current = socket;
            if (current != null) {
                current.localClose = true;
            }
        }
        closeSocket(current);
    }

    public void close() {
        disconnect();
    }

    /**
     * Stops the reconnect thread; later reconnects do nothing.
     */
    public synchronized void closeHandlerThread() {
        workerClosed = true;
        cancelPending();
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    public void send(String text) {
        Socket s = openSocket();
        try {
            if (s != null) {
                s.send(text);
                return;
            }
        } catch (WebsocketNotConnectedException ignored) {
        }
        Log.d(TAG, name + " not connected, dropped: " + text);
    }

    public void send(byte[] data) {
        Socket s = openSocket();
        try {
            if (s != null) {
                s.send(data);
                return;
            }
        } catch (WebsocketNotConnectedException ignored) {
        }
        Log.d(TAG, name + " not connected, dropped " + data.length + " bytes");
    }

    public void send(Object message) {
        send(message.toString());
    }

    /**
     * A ping frame carrying the id as its payload.
     */
    public void ping(String id) {
        Socket s = openSocket();
        if (s != null && id != null) {
            PingFrame frame = new PingFrame();
            frame.setPayload(ByteBuffer.wrap(id.getBytes(StandardCharsets.UTF_8)));
            try {
                s.sendFrame(frame);
            } catch (WebsocketNotConnectedException ignored) {
            }
        }
    }

    private synchronized Socket openSocket() {
        return socket != null && socket.isOpen() ? socket : null;
    }

    private void cancelPending() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    /**
     * Takes the current connection out; it reports nothing more. Sockets are closed outside this
     * object's lock, because java-websocket calls onClose while holding its own.
     */
    private Socket detach() {
        Socket old = socket;
        if (old != null) {
            old.replaced = true;
            socket = null;
        }
        return old;
    }

    private static void closeSocket(Socket s) {
        if (s != null) {
            s.close();
        }
    }

    private void open() {
        Socket s = new Socket(uri, headers, connectTimeout);
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, watch(trustManagers, s), null);
                s.setSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        socket = s;
        Log.d(TAG, name + " connect " + uri);
        s.connect();
    }

    /**
     * Wraps the trust managers so that a rejected server chain is known to the connection before
     * it reports its close; java-websocket may report the error only after the close.
     */
    private static TrustManager[] watch(TrustManager[] managers, final Socket socket) {
        if (managers == null) {
            return null;
        }
        TrustManager[] watched = managers.clone();
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof X509TrustManager) {
                final X509TrustManager manager = (X509TrustManager) managers[i];
                watched[i] = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        manager.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            manager.checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                            socket.onError(e);
                            throw e;
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return manager.getAcceptedIssuers();
                    }
                };
            }
        }
        return watched;
    }

    private static boolean isSslError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                return true;
            }
        }
        return false;
    }

    private class Socket extends org.java_websocket.client.WebSocketClient {

        volatile boolean localClose;
        volatile boolean replaced;
        private volatile boolean opened;
        private final AtomicBoolean reported = new AtomicBoolean();
        private volatile Exception error;

        Socket(URI uri, Map<String, String> headers, int timeout) {
            super(uri, new Draft_6455(), headers, timeout);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            // A close asked for while connecting takes effect only once open.
            if (replaced || localClose) {
                close();
                return;
            }
            try {
                listener.onConnect();
            } catch (Exception e) {
                Log.e(TAG, name + " onConnect failed", e);
            }
        }

        @Override
        public void onMessage(String message) {
            if (replaced) {
                return;
            }
            try {
                listener.onMessage(message);
            } catch (Exception e) {
                Log.e(TAG, name + " onMessage failed", e);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (replaced) {
                return;
            }
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            try {
                listener.onMessage(data);
            } catch (Exception e) {
                Log.e(TAG, name + " onMessage failed", e);
            }
        }

        @Override
        public void onError(Exception ex) {
            if (error == null) {
                error = ex;
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (replaced || reported.getAndSet(true)) {
                return;
            }
            CloseCode closeCode;
            if (localClose || code == CloseFrame.NORMAL) {
                closeCode = CloseCode.NORMAL;
            } else if (isSslError(error)) {
                closeCode = CloseCode.SSL;
            } else if (!opened) {
                closeCode = CloseCode.CONNECT_EXCEPTION;
            } else {
                closeCode = CloseCode.ABNORMAL;
            }
            Exception cause = error;
            if (cause == null && closeCode != CloseCode.NORMAL) {
                cause = new IOException("closed " + code + " " + reason);
            }
            Log.d(TAG, name + " disconnected: " + closeCode + " " + code + " " + reason);
            try {
                listener.onDisconnect(closeCode, cause);
            } catch (Exception e) {
                Log.e(TAG, name + " onDisconnect failed", e);
            }
        }
    }
}
