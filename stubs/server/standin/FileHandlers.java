// Stand-in server: the file client's transfers on /Fls. An upload (Files/StartUpload, binary parts
// of 10240 bytes, Files/EndUpload) is stored under its uploader and SHA-512; a download
// (Files/StartDownloadProxy, or ...PreviewProxy for a 100x100 picture) is served from there as
// binary frames between two answers.
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.bouncycastle.util.encoders.Hex;
import org.java_websocket.WebSocket;
import org.json.JSONObject;

final class FileHandlers {

    static final int PART = 10240;
    private static final int PREVIEW = 100;

    private final Store store;
    /** Uploads not yet ended, by "<login> <sha>": the parts received so far. */
    private final Map<String, ByteArrayOutputStream> parts = new HashMap<>();
    /** The upload each socket is sending. */
    private final Map<Handlers.Conn, String> uploads = new WeakHashMap<>();
    /** Frames a socket gets after the answer to its download request (or to its sign-in, Handlers.alt). */
    private final Map<Handlers.Conn, List<Object>> queued = new WeakHashMap<>();

    FileHandlers(Store store) {
        this.store = store;
    }

    /** The reply fields, or null when the request is not a file request. */
    synchronized JSONObject handle(Handlers.Conn c, Store.Account a, String request, JSONObject q, JSONObject r) throws Exception {
        if (!request.startsWith("Files/")) {
            return null;
        }
        if (a == null) {
            throw new Handlers.Refused("Invalid Session");
        }
        switch (request) {
            case "Files/StartUpload": {
                String sha = q.getString("sha").toLowerCase();
                String key = a.login + " " + sha;
                uploads.put(c, key);
                // A stored file is not sent again (-1); otherwise the upload goes on from the parts it has.
                if (file(key) != null) {
                    return r.put("sha", sha).put("part", -1);
                }
                parts.putIfAbsent(key, new ByteArrayOutputStream());
                return r.put("sha", sha).put("part", parts.get(key).size() / PART);
            }
            case "Files/EndUpload": {
                String key = uploads.remove(c);
                ByteArrayOutputStream got = key == null ? null : parts.remove(key);
                if (got == null) {
                    throw new Handlers.Refused("NoUpload");
                }
                if (!sha512(got.toByteArray()).equals(key.substring(key.indexOf(' ') + 1))) {
                    throw new Handlers.Refused("InvalidHash");
                }
                synchronized (store) {
                    store.files.put(key, got.toByteArray());
                }
                Server.log("stored " + got.size() + " bytes from " + a.login);
                return r;
            }
            case "Files/StartDownloadProxy":
            case "Files/StartDownloadPreviewProxy": {
                byte[] f = file(q.getString("contact") + " " + q.getString("sha").toLowerCase());
                if (f == null) {
                    throw new Handlers.Refused("NoFile");
                }
                List<Object> frames = new ArrayList<>();
                if (request.endsWith("PreviewProxy")) {
                    frames.add(preview(f));
                } else {
                    for (int at = q.optInt("start", 0) * PART; at < f.length; at += PART) {
                        frames.add(Arrays.copyOfRange(f, at, Math.min(at + PART, f.length)));
                    }
                }
                // The second answer tells the client that all frames are sent.
                frames.add(new JSONObject(r.toString()).put("id", q.get("id").toString()).put("action", "Files")
                        .put("subaction", q.getString("subaction")).put("comment", "Sent").toString());
                queued.put(c, frames);
                return r.put("comment", "Policy");
            }
            default:
                return null;
        }
    }

    /** A binary part on /Fls: added to the socket's upload; the answer asks for the next one. */
    synchronized String part(Handlers.Conn c, byte[] data) throws Exception {
        String key = uploads.get(c);
        ByteArrayOutputStream got = key == null ? null : parts.get(key);
        if (got == null) {
            return null;
        }
        got.write(data);
        return new JSONObject().put("action", "Files").put("subaction", "Uploading").put("status", "Success")
                .put("sha", key.substring(key.indexOf(' ') + 1)).put("part", got.size() / PART).toString();
    }

    synchronized void queue(Handlers.Conn c, List<Object> frames) {
        queued.put(c, frames);
    }

    /** Sends what the socket's last request left to send. */
    void flush(Handlers.Conn c, WebSocket ws) {
        List<Object> frames;
        synchronized (this) {
            frames = queued.remove(c);
        }
        for (int i = 0; frames != null && i < frames.size() && ws.isOpen(); i++) {
            if (frames.get(i) instanceof byte[]) {
                ws.send((byte[]) frames.get(i));
            } else {
                ws.send((String) frames.get(i));
            }
        }
    }

    /** The size of a stored file that a 1:1 file message names by its SHA (the client's "filesize"). */
    static void describe(Store store, JSONObject m) throws Exception {
        byte[] f = store.files.get(m.getString("sender") + " " + m.optString("message").toLowerCase());
        if ("file".equals(m.optString("type")) && f != null) {
            m.put("filesize", Integer.toString(f.length));
        }
    }

    private byte[] file(String key) {
        synchronized (store) {
            return store.files.get(key);
        }
    }

    /** A picture scaled to fit 100x100, as JPEG; other files have none. */
    private static byte[] preview(byte[] f) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(f));
        if (image == null) {
            throw new Handlers.Refused("NoPreview");
        }
        double scale = Math.min(1.0, (double) PREVIEW / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    static String sha512(byte[] data) throws Exception {
        return Hex.toHexString(MessageDigest.getInstance("SHA-512").digest(data));
    }
}
