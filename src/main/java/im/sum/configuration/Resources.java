/*
 * Loads shared display resources into public static fields when the configuration strategy runs,
 * so the rest of the app can read them without a Context. applyStrategy fills three nested holders
 * from the application's resources: file preview images, default avatar drawables and localized
 * message texts. Every field except the two status texts stays null until applyStrategy has run,
 * so readers depend on that call happening first.
 */
package im.sum.configuration;

import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import im.sum.chat.ImageManager;
import im.sum.store.SUMApplication;

/**
 * The constructor is private, so the RESOURCES constant is the only instance, and it is the one
 * handed to the configuration code as a ConfigStrategy.
 */
@SuppressWarnings("unused")
public class Resources implements ConfigStrategy {

    //region INSTANCE VARIABLES
    public static final Resources RESOURCES = new Resources();
    //endregion

    //region CONSTRUCTORS
    private Resources() {
    }
    //endregion

    //region INITIALIZATION METHODS
    @Override
    public void applyStrategy(SUMApplication app, LocalConfiguration localConfiguration) {

        // The three loaders each read only from app and write to separate holders, so their order
        // does not matter. All of them must finish before any screen reads the static fields.
        initDefaultFilePreview(app);
        initDefaultAvatars(app);
        initText(app);
    }
    //endregion

    public static final class Text {
        /**
         * MESSAGE_HISTORY, MESSAGE_DELETED and MESSAGE_EDITED are null until initText runs.
         */
        public static String MESSAGE_HISTORY;
        public static String MESSAGE_DELETED;
        public static String MESSAGE_EDITED;
        /**
         * These two literals apply only until initText runs; it then replaces them with the
         * strings from the app's resources.
         */
        public static String MESSAGE_STATUS_ENCRYPTED = "Encrypted";
        public static String MESSAGE_STATUS_ENCRYPTING = "Encrypting";
    }

    public static final class FilePreview {
        /**
         * Each preview is built once by ImageManager.createPreview and then shared by every reader
         * of these fields.
         */
        public static Drawable PREVIEW;
        public static Drawable PREVIEW_DAMAGED;
        public static Drawable PREVIEW_ENCRYPTED;
        public static Drawable PREVIEW_ENCRYPTED_DAMAGED;
    }

    public static final class Avatar {
        /**
         * Each field is set by initDefaultAvatars and is null before applyStrategy runs.
         */
        public static Drawable SMALL_WHITE;
        public static Drawable SMALL_BLACK;
        public static Drawable SMALL_UNDEFINED;
        public static Drawable GROUP;
        public static Drawable SUM;
        public static Drawable HIDE_CONTACT;
    }

    //region METHODS
    private void initText(SUMApplication app) {
        final android.content.res.Resources resources = app.getResources();

        Text.MESSAGE_EDITED = resources.getString(R.string.message_bubble_template_text_edit);
        Text.MESSAGE_HISTORY = resources.getString(R.string.history_template);
        Text.MESSAGE_DELETED = resources.getString(R.string.message_bubble_template_text_deleted);
        Text.MESSAGE_STATUS_ENCRYPTED = resources.getString(R.string.delivery_status_encrypted);
        Text.MESSAGE_STATUS_ENCRYPTING = resources.getString(R.string.delivery_status_encrypting);
    }

    @SuppressWarnings("deprecation")
    private void initDefaultAvatars(SUMApplication app) {
        final android.content.res.Resources s = app.getResources();
        // Passing null as the theme loads each drawable without applying a theme.
        Avatar.SMALL_WHITE = ResourcesCompat.getDrawable(s, R.drawable.avatar_bg_white95, null);
        Avatar.SMALL_BLACK = ResourcesCompat.getDrawable(s, R.drawable.avatar_bg_black95, null);
        Avatar.GROUP = ResourcesCompat.getDrawable(s, R.drawable.group_avatar_bg, null);
        Avatar.SUM = ResourcesCompat.getDrawable(s, R.drawable.sum_system_contact, null);
        Avatar.HIDE_CONTACT = ResourcesCompat.getDrawable(s, R.drawable.blank_bubble, null);
        Avatar.SMALL_UNDEFINED = ResourcesCompat.getDrawable(s, R.drawable.avatar_bg_undefined95, null);
    }

    private void initDefaultFilePreview(SUMApplication app) {
        // All four previews are built with the same two arguments, 110 and 80, so they come out
        // alike apart from the source drawable.
        FilePreview.PREVIEW = ImageManager.createPreview(app, R.drawable.file_preview, 110, 80);
        FilePreview.PREVIEW_ENCRYPTED = ImageManager.createPreview(app, R.drawable.file_preview_encrypted, 110, 80);
        FilePreview.PREVIEW_ENCRYPTED_DAMAGED = ImageManager.createPreview(app, R.drawable.file_preview_encrypted_damaged, 110, 80);
        FilePreview.PREVIEW_DAMAGED = ImageManager.createPreview(app, R.drawable.file_preview_damaged, 110, 80);
    }
    //endregion
}
