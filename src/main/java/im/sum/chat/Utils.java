package im.sum.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;

import com.google.common.base.Optional;

import im.sum.data_types.SMessage;
import im.sum.escaper.translate.utiles.StringEscapeUtils;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.utils.WriteLogToFileTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared helpers: logging, dates (the server writes "yyyy-MM-dd HH:mm:ss" in GMT), avatars on
 * disk, device facts and small checks.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    private static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final SimpleDateFormat SERVER_DATE_FORMATTER = gmt(new SimpleDateFormat("yyyy-MM-dd", Locale.US));
    /**
     * In the device zone: message times are already moved to local time when they are parsed.
     */
    public static final DateTimeFormatter SERVER_DATETIME_FORMATTER = DateTimeFormat.forPattern(SERVER_PATTERN);
    public static final SimpleDateFormat DAY_MONTH_FORMAT = new SimpleDateFormat("dd.MM", Locale.US);
    /** Example: 1 h 1 min 40 s. */
    public static final PeriodFormatter KEY_PERIOD_FORMATTER = new PeriodFormatterBuilder()
            .appendHours().appendSuffix(" h ")
            .appendMinutes().appendSuffix(" min ")
            .appendSeconds().appendSuffix(" s")
            .toFormatter();
    /** Example: 02:30, or 01:02:30 from one hour on. */
    public static final PeriodFormatter CALL_PERIOD_FORMATTER = new PeriodFormatterBuilder()
            .printZeroRarelyFirst().minimumPrintedDigits(2)
            .appendHours().appendSeparator(":")
            .printZeroAlways()
            .appendMinutes().appendSeparator(":")
            .appendSeconds()
            .toFormatter();

    private static SimpleDateFormat gmt(SimpleDateFormat format) {
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    // Logging

    /**
     * Logs the text and appends it to the log file of the current account.
     */
    public static void writeLog(String text) {
        Log.w(TAG, text);
        new WriteLogToFileTask().execute(text);
    }

    public static void writeLog(String text, Throwable throwable) {
        writeLog(text + "\n" + fullStackTrace(throwable));
    }

    /**
     * Null gives "null".
     */
    public static String fullStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static JsonHelper toJsonHelper(Object self) {
        return new JsonHelper(self);
    }

    /**
     * Builds a JSON object of named values for toString methods.
     */
    public static final class JsonHelper {
        private final Object self;
        private final Map<String, Object> values = new LinkedHashMap<>();
        private boolean omitNullValues;
        private boolean unescape;

        private JsonHelper(Object self) {
            this.self = self;
        }

        public JsonHelper add(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public JsonHelper omitNullValues() {
            omitNullValues = true;
            return this;
        }

        /**
         * Undoes the JSON escaping in the printed text.
         */
        public JsonHelper unescapeJson() {
            unescape = true;
            return this;
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    Object value = entry.getValue();
                    if (value == null && omitNullValues) {
                        continue;
                    }
                    json.put(entry.getKey(), value == null ? JSONObject.NULL : String.valueOf(value));
                }
            } catch (JSONException e) {
                return self.getClass().getSimpleName() + " " + values;
            }
            String text = json.toString();
            return unescape ? StringEscapeUtils.unescapeJson(text) : text;
        }
    }

    // Dates

    /**
     * Moves a server time (GMT) to the device zone, in the server pattern. Text that cannot be
     * parsed comes back unchanged.
     */
    public static String setCurrentTimeZone(String serverDate) {
        return setCurrentTimeZone(serverDate, SERVER_PATTERN);
    }

    public static String setCurrentTimeZone(String serverDate, String pattern) {
        try {
            Date date = gmt(new SimpleDateFormat(SERVER_PATTERN, Locale.US)).parse(serverDate);
            return new SimpleDateFormat(pattern, Locale.US).format(date);
        } catch (Exception e) {
            Log.d(TAG, "setCurrentTimeZone: " + serverDate);
            return serverDate;
        }
    }

    /**
     * Rewrites a local time in the server pattern into another pattern, without a zone change.
     * Text that cannot be parsed comes back unchanged.
     */
    public static String reformatDateTime(String dateTime, String pattern) {
        try {
            Date date = new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(dateTime);
            return new SimpleDateFormat(pattern, Locale.US).format(date);
        } catch (Exception e) {
            return dateTime;
        }
    }

    public static String getCurrentDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String getYesterdayDate() {
        return getYesterdayDate("yyyy-MM-dd");
    }

    public static String getYesterdayDate(String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /**
     * A server date or date-time (GMT); throws IllegalArgumentException for other text.
     */
    public static DateTime parseServerDate(String serverDate) {
        try {
            return SERVER_DATETIME_FORMATTER.withZone(DateTimeZone.UTC).parseDateTime(serverDate);
        } catch (IllegalArgumentException e) {
            return DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC).parseDateTime(serverDate);
        }
    }

    /**
     * Seconds since 1970 as a local "dd.MM.yyyy HH:mm".
     */
    public static String convertDate(int unixSeconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(1000L * unixSeconds));
    }

    /**
     * The device zone's offset from GMT, e.g. "+03:00".
     */
    public static String getGMT() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    // Avatars and files

    private static File avatarFile(String username) {
        File dir = new File(SUMApplication.app().getFilesDir(), "avatars");
        dir.mkdirs();
        return new File(dir, username.replaceAll("[^A-Za-z0-9+_.@-]", "_") + ".png");
    }

    /**
     * Null when no avatar of this user is stored.
     */
    public static Drawable getAvatarFromStorage(String username) {
        if (username == null) {
            return null;
        }
        File file = avatarFile(username);
        if (!file.canRead()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap == null ? null : new BitmapDrawable(SUMApplication.app().getResources(), bitmap);
    }

    public static void saveAvatarToStorage(String username, Drawable avatar) {
        if (username == null || avatar == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(avatarFile(username))) {
            toBitmap(avatar).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.d(TAG, "saveAvatarToStorage " + username + ": " + e);
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the view and stores the picture in the device gallery under the account's login.
     */
    public static void saveLayoutDrawable(View view, Account account) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        MediaStore.Images.Media.insertImage(SUMApplication.app().getContentResolver(), bitmap,
                account.getLogin(), account.getBillingManager().getFormattedNumber());
    }

    /**
     * A new file for a camera picture, or null when external storage is not writable.
     */
    public static File generateUploadPicturePath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, "IMG_" + getCurrentDateTime("yyyyMMdd_HHmmss") + ".jpg");
    }

    /**
     * The file path of a picture picked from the gallery; null when it has none.
     */
    public static String getPicturePath(Intent data, Context context) {
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] column = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, column, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(column[0]);
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            cursor.close();
        }
    }

    public static boolean fileCanRead(String path) {
        return path != null && new File(path).canRead();
    }

    /**
     * The local picture file of a file message, from its own path or the stored paths by file
     * name. Absent for other messages, missing files and files that are not pictures.
     */
    public static Optional<File> extractPath(SMessage message, Map<String, String> filesPaths) {
        if (!message.isFile()) {
            return Optional.absent();
        }
        String path = fileCanRead(message.getFilepath()) ? message.getFilepath() : filesPaths.get(message.getMessage());
        if (!fileCanRead(path)) {
            return Optional.absent();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outWidth > 0 ? Optional.of(new File(path)) : Optional.<File>absent();
    }

    public static String getSHA512FromByteContent(byte[] content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(content);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Device

    /**
     * Example: "Samsung SM-G930F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String name = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) ? model : manufacturer + " " + model;
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Turns the screen on for ten seconds, e.g. for an incoming call.
     */
    @SuppressWarnings("deprecation")
    public static void wakeUpScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
            wakeLock.acquire(10000);
        }
    }

    public static URI toWssURI(String host, String portAndPath) {
        return URI.create("wss://" + host + ":" + portAndPath);
    }

    // Small checks

    public static boolean isPhoneNumberValid(String number) {
        return StringUtils.isPhoneNumberValid(number);
    }

    public static boolean isNumeric(String text) {
        return StringUtils.isNumeric(text);
    }

    /**
     * True when the text holds nothing but white space.
     */
    public static boolean formatCheckSpaces(String text) {
        return text.trim().isEmpty();
    }

    /**
     * Account 1 is "A", 2 is "B", and so on.
     */
    public static String findLetter(int accountNumber) {
        return String.valueOf((char) ('A' + (accountNumber - 1) % 26));
    }

    /**
     * The status picture for "online", "away", "na"; any other status shows as offline.
     */
    public static int getStatusImage(String status) {
        if ("online".equals(status)) {
            return R.drawable.general_status_online;
        } else if ("away".equals(status)) {
            return R.drawable.general_status_idle;
        } else if ("na".equals(status)) {
            return R.drawable.general_status_busy;
        }
        return R.drawable.general_status_online_lgrey;
    }
}
