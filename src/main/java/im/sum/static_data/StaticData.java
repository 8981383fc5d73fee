/*
 * Holds process-wide state as mutable public static fields: registration input, login and session
 * flags, notification settings, a contact search buffer, the app version name, and references to
 * the main screen's lists and adapters. The version name is set from outside and formatted for
 * display by getVersionSplitted. notifyAdapter refreshes the contacts adapter once one has been
 * assigned.
 */
package im.sum.static_data;

import android.widget.FrameLayout;
import android.widget.ListView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import im.sum.chat.R;
import im.sum.data_types.SearchContactsInWords;
import im.sum.store.SUMApplication;
import im.sum.viewer.list_adapters.DialogAdapter;
import im.sum.viewer.list_adapters.DialogGroupAdapter;
import im.sum.viewer.list_adapters.SUMContactsAdapter;

import java.util.List;

public class StaticData {
    private static final String TAG = StaticData.class.getCanonicalName();

    /**
     * The notice is built once, at class initialisation, from a string resource, a blank line and
     * the store page address. The application instance must therefore exist before StaticData is
     * first used.
     */
    public static final String needToUpdateTextMessage = SUMApplication.app().getString(R.string.new_version_update_notice) +
            "\r\n\r\n" + "http://play.google.com/store/apps/details?id=com.safeum.android";

    public static boolean isInTheRegisterNow = false;
    public static String regLogin = "";
    public static String regPassword = "";
    public static String regType = "";
    public static String regPin = "";
    public static boolean isGoToLogin = false;
    public static String addSearchCurrentContact = "";
    public enum ResizeMode { EQUAL_OR_GREATER, EQUAL_OR_LOWER }
    public enum ScaleMode { EQUAL_OR_GREATER, EQUAL_OR_LOWER }
    public static boolean SAVE_EXIF = false;
    public static boolean NOTIFICATION_IN_TASKBAR_ENABLE = true;

    public static boolean CHAT_MESSAGES_IS_ACTIVE = false;
    public static boolean NOTIFICATION_AUDIO = true;
    public static boolean isInTheDialog = false;
    public static boolean isMyCall = false;
    public static boolean isAuthed = false;
    public static boolean isChangeDataArrived = false;
    public static boolean showNotify = false;
    public static boolean isAutoLoginExit = false;
    public static boolean isShowAutologin = true;
    public static boolean isSynchronization = false;
    public static String myPublicKey = "";
    public static boolean isDisconnectedByTimer = false;
    public static boolean isLogged = false;

    /**
     * This field is not initialised here, so it stays null until other code assigns it.
     */
    public static List<SearchContactsInWords> SearchContactsBuffer;

    /**
     * The value stays "undefined" until setVersionName is called.
     */
    private static String versionName = "undefined";

    public static String getVersionName(){
        return versionName;
    }

    public static String getVersionSplitted() {
        StringBuilder sb = new StringBuilder();
        String delim = ".";
        String result;

        try {
            // The limit of 4 keeps any further dots inside the fourth part. For example,
            // "1.2.3.45.6" splits into 1, 2, 3 and "45.6" and is shown as "build: 1.2.3 (45.6)".
            String[] parts = versionName.split("\\.", 4);

            sb.append("build: ").append(parts[0]).append(delim).append(parts[1])
                    .append(delim).append(parts[2]).append(" (").append(parts[3]).append(")");
            result = sb.toString();
        } catch (Exception e) {
            // With fewer than four parts, the chain fails partway and the result keeps whatever
            // was already appended. For example, "undefined" yields "build: undefined.", and a
            // null name yields an empty string.
            result = sb.toString();
        }

        return result;
    }

    public static void setVersionName(String vName){
        versionName = vName;
    }

    /**
     * These are static references to the main screen's list views, adapters and progress view,
     * shared across classes. Each holds whatever was last assigned to it, or null.
     */
    public final static class mainViews{
        public static DialogAdapter adapterMessages;
        public static DialogAdapter adapterMessaggesEncrypted;
        public static DialogGroupAdapter adapterMessagesGroup;
        public static ListView lvMessagesSingle;
        public static ListView lvMessagesEncrypted;
        public static ListView lvMessagesGroup;
        public static SUMContactsAdapter adapterContacts;
        public static FrameLayout mFlMainContactLists;
        public static CircularProgressView mFlContactsWaiter;
    }

    public static void notifyAdapter(){
        // This skips the refresh when no contacts adapter has been assigned yet. As with any
        // Android adapter, the notification should be made from the main thread.
        if(mainViews.adapterContacts != null){
            mainViews.adapterContacts.notifyDataSetChanged();
        }
    }
}
