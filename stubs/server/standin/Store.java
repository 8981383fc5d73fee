// Stand-in for the app's server, which can't be had: its in-memory state (accounts, sessions,
// devices, SMS codes, keys, rooms, messages) and the app's own crypto on P-256 (EC wrap of
// AES-256-CBC keys, the JCipher format, signatures over the plain integer of a hex text).
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    static final X9ECParameters CURVE = SECNamedCurves.getByName("secp256r1");
    static final BigInteger N = CURVE.getN();
    static final SecureRandom RANDOM = new SecureRandom();

    /** Clients wrap passwords and sessions for this key (Login/GetKeyUnique). */
    final BigInteger nodeKey = randomScalar();
    /** The app checks this key's signatures with SUMApplication.SERVER_PUB_KEY. */
    final BigInteger signKey = randomScalar();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    /** Group rooms by room id, in the GroupChats/GetGroups entry format. */
    final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    /** Rooms made so far: a new room is numbered past them, so no id comes back after a delete. */
    int roomsMade;
    /** 1:1 messages by id, in the ChatsNewMessage "data" format. */
    final Map<String, JSONObject> messages = new LinkedHashMap<>();
    /** Uploaded files by "<uploader> <sha-512 hex>" (FileHandlers). */
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> logs = new ArrayList<>();

    static final class Account {
        final String login;
        /** sha256 hex of the password, as the client sends it. */
        String password;
        String magicWord = "";
        String magicWordHint = "";
        String status = "online";
        String statusMessage = "";
        String avatar = "IA==";
        final JSONObject profile = new JSONObject();
        final JSONObject security = new JSONObject();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final JSONObject contacts = new JSONObject();
        final JSONObject phoneContacts = new JSONObject();
        /** The user's own public key (Crypto/SetKey) and the last Crypto/GetCheck challenge. */
        JSONObject key;
        String challenge;
        Date paidUntil;
        String balance = "0";
        /** Ids of the messages to this login still marked new: sent again at each sign-in until Chats/DeleteNew. */
        final Set<String> fresh = new LinkedHashSet<>();

        Account(String login, String password, String nickname, String phone) throws JSONException {
            this.login = login;
            this.password = password;
            for (String field : new String[]{"firstname", "lastname", "dateofbirth", "mail", "address", "about"}) {
                profile.put(field, "");
            }
            profile.put("phone", phone).put("nickname", nickname);
            security.put("loginenabled", "true").put("policyautodetectdisabled", "false");
            for (String flag : new String[]{"accesspinenabled", "fakepinenabled", "destroypinenabled"}) {
                security.put(flag, "false");
            }
            for (String platform : new String[]{"win", "mac", "lin", "ios", "and", "wph", "blb", "web"}) {
                security.put(platform, "true");
            }
        }
    }

    synchronized Account account(String login) {
        return login == null ? null : accounts.get(login);
    }

    /** A new account, or null when the login is empty or taken. */
    synchronized Account create(String login, String password, String nickname, String phone) throws JSONException {
        if (login.isEmpty() || accounts.containsKey(login)) {
            return null;
        }
        Account account = new Account(login, password, nickname.isEmpty() ? login : nickname, phone);
        accounts.put(login, account);
        return account;
    }

    synchronized String newSession(String login) {
        String session = Hex.toHexString(random(32));
        sessions.put(session, login);
        return session;
    }

    synchronized String sessionLogin(String session) {
        return sessions.get(session);
    }

    /** A fresh 6-digit code for the number, printed where a user of this machine reads it. */
    synchronized String sendSms(String phone) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        smsCodes.put(phone, code);
        lastSms.put(phone, code);
        Server.log("SMS code for " + phone + ": " + code);
        return code;
    }

    synchronized boolean checkSms(String phone, String code, boolean use) {
        boolean valid = code != null && code.equals(smsCodes.get(phone));
        if (valid && use) {
            smsCodes.remove(phone);
        }
        return valid;
    }

    synchronized String lastSms(String phone) {
        return lastSms.get(phone);
    }

    /** Adds or updates the device a login or registration request names. */
    synchronized void addDevice(Account account, JSONObject request, String ip) throws JSONException {
        String uid = request.optString("deviceuid");
        if (uid.isEmpty()) {
            return;
        }
        JSONObject device = account.devices.get(uid);
        if (device == null) {
            device = new JSONObject().put("enabled", "true").put("push", account.devices.isEmpty() ? "true" : "false");
            account.devices.put(uid, device);
        }
        device.put("name", request.optString("devicename")).put("ip", ip)
                .put("pushuid", request.optString("devicepushuid")).put("osversion", request.optString("osversion"))
                .put("type", request.optString("os")).put("datetime", date(new Date()));
    }

    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static BigInteger randomScalar() {
        BigInteger k;
        do {
            k = new BigInteger(256, RANDOM);
        } while (k.compareTo(BigInteger.ONE) <= 0 || k.compareTo(N) >= 0);
        return k;
    }

    /** Hex left-padded to a multiple of 64 digits, as the app writes it. */
    static String hex64(BigInteger value) {
        StringBuilder hex = new StringBuilder(value.toString(16));
        while (hex.length() % 64 != 0) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    static ECPoint point(String x, String y) {
        ECPoint p = CURVE.getCurve().createPoint(new BigInteger(x, 16), new BigInteger(y, 16));
        if (!p.isValid()) {
            throw new IllegalArgumentException("not a P-256 point");
        }
        return p;
    }

    static ECPoint point(JSONObject key) throws JSONException {
        return point(key.getString("x"), key.getString("y"));
    }

    static BigInteger x(ECPoint p) {
        return p.normalize().getAffineXCoord().toBigInteger();
    }

    /** {"type":"pub","x","y"} of d*G. */
    static JSONObject pub(BigInteger d) throws JSONException {
        ECPoint q = CURVE.getG().multiply(d).normalize();
        return new JSONObject().put("type", "pub").put("x", hex64(q.getAffineXCoord().toBigInteger()))
                .put("y", hex64(q.getAffineYCoord().toBigInteger()));
    }

    /**
     * The text of a JCipher made for the key d: the AES key is T = m2 * x(d*M1)^-1 mod n, brought to
     * 32 bytes, then AES-256-CBC with the hex iv. The texts clients send this way are never escaped.
     */
    static String decrypt(BigInteger d, JSONObject cipher) throws Exception {
        ECPoint m1 = point(cipher.getString("m1x"), cipher.getString("m1y"));
        BigInteger t = new BigInteger(cipher.getString("m2"), 16).multiply(x(m1.multiply(d)).modInverse(N)).mod(N);
        byte[] number = t.toByteArray();
        byte[] key = new byte[32];
        int length = Math.min(number.length, 32);
        System.arraycopy(number, number.length - length, key, 32 - length, length);
        return new String(aes(Cipher.DECRYPT_MODE, key, Hex.decode(cipher.getString("iv")),
                Hex.decode(cipher.getString("message"))), StandardCharsets.UTF_8);
    }

    /**
     * A JCipher of the text for the public key, with clen and slen (the client cuts to slen after
     * unescaping). The text must need no JSON escaping; session ids are hex.
     */
    static JSONObject encrypt(JSONObject publicKey, String text) throws Exception {
        ECPoint q = point(publicKey);
        byte[] key;
        BigInteger t;
        do {
            key = random(32);
            t = new BigInteger(1, key);
        } while (t.signum() == 0 || t.compareTo(N) >= 0);
        BigInteger k = randomScalar();
        ECPoint m1 = CURVE.getG().multiply(k).normalize();
        byte[] iv = random(16);
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("m1x", hex64(m1.getAffineXCoord().toBigInteger()))
                .put("m1y", hex64(m1.getAffineYCoord().toBigInteger()))
                .put("m2", hex64(t.multiply(x(q.multiply(k))).mod(N)))
                .put("iv", Hex.toHexString(iv))
                .put("message", Hex.toHexString(aes(Cipher.ENCRYPT_MODE, key, iv, plain)))
                .put("clen", Integer.toString(plain.length)).put("slen", Integer.toString(text.length()));
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(data);
    }

    /** The app's signature: the ECDSA equations over z = int(hex) mod n, without hashing. */
    JSONObject sign(String hex) throws JSONException {
        BigInteger z = new BigInteger(hex, 16).mod(N);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = randomScalar();
            r = x(CURVE.getG().multiply(k)).mod(N);
            s = k.modInverse(N).multiply(z.add(r.multiply(signKey))).mod(N);
        } while (r.signum() == 0 || s.signum() == 0);
        return new JSONObject().put("type", "sig").put("r", hex64(r)).put("s", hex64(s));
    }

    static boolean verify(JSONObject publicKey, String hex, JSONObject sig) throws JSONException {
        BigInteger r = new BigInteger(sig.getString("r"), 16);
        BigInteger s = new BigInteger(sig.getString("s"), 16);
        if (r.signum() <= 0 || r.compareTo(N) >= 0 || s.signum() <= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger w = s.modInverse(N);
        BigInteger z = new BigInteger(hex, 16).mod(N);
        ECPoint p = CURVE.getG().multiply(z.multiply(w).mod(N)).add(point(publicKey).multiply(r.multiply(w).mod(N)));
        return !p.isInfinity() && x(p).mod(N).equals(r);
    }
}
