package im.sum.event;

import android.content.Intent;

import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.activity.ProfileNotificationDialog;

/**
 * A notice about a contact's profile change (history or message-limit policy), shown in a
 * ProfileNotificationDialog. The message may hold HTML.
 */
public class ProfileNotificationEvent {

    private static final String TAG = ProfileNotificationEvent.class.getSimpleName();

    public enum Type {
        HISTORY, LIMIT_MESSAGES
    }

    final Account account;
    private String username;
    private String title;
    private String message;
    private Type type;
    private int id;
    private boolean isEnabled = true;
    private ProfileNotificationDialog dialog;

    public ProfileNotificationEvent(Account account) {
        this.account = account;
    }

    /**
     * Opens the dialog with this event's id, title and message, unless the event was disabled.
     */
    public void show() {
        if (!isEnabled) {
            return;
        }
        Log.d(TAG, "show " + id + " " + username + " " + type);
        Intent intent = new Intent(SUMApplication.app(), ProfileNotificationDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ID", id);
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", message);
        SUMApplication.app().startActivity(intent);
    }

    /**
     * Disabling closes the dialog already shown for this event.
     */
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if (!isEnabled && dialog != null) {
            dialog.finish();
            dialog = null;
        }
    }

    /**
     * Called by the dialog once it is created; a dialog of a disabled event is closed at once.
     */
    public void bindDialog(ProfileNotificationDialog dialog) {
        this.dialog = dialog;
        if (!isEnabled) {
            setIsEnabled(false);
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }
}
