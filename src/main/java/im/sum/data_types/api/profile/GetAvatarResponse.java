/*
 * Turns a Profile reply carrying a Base64-encoded image into an Android Drawable. The string
 * constructor keeps the raw reply, isSuccess checks "status", and getAvatar decodes "data" into a
 * bitmap through ImageManager. The no-argument constructor builds an object with action "Profile"
 * and subaction "SetAvatar".
 */
package im.sum.data_types.api.profile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import im.sum.chat.ImageManager;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;

import org.json.JSONException;

public class GetAvatarResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "SetAvatar";
    private final String SUCCESS = "Success";

    public GetAvatarResponse() {
        super();
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    public GetAvatarResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * True only for a "status" of exactly "Success"; a missing field gives false.
     */
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {}
        return success;
    }

    /**
     * Takes the UTF-8 bytes of the "data" string and Base64-decodes them. It then asks
     * ImageManager, built with the application context and a 256 by 256 size, to make a bitmap
     * with scaling and orientation on and resizing and cropping off. Any failure, from a missing
     * field to undecodable bytes, is caught and yields null, so callers must handle a null
     * Drawable.
     */
    public Drawable getAvatar() {
        BitmapDrawable drawable = null;
        try {
            byte[] avatarInBytes_Decoded = Base64.decode(jmessage.getString(Struct.DATA).getBytes("UTF-8"), Base64.DEFAULT);
            Bitmap tempMyAvatar = new ImageManager(SUMApplication.app(), 256, 256).setIsScale(true)
                    .setIsResize(false).setIsCrop(false).setUseOrientation(true).getFromByteArray(avatarInBytes_Decoded);
            drawable = new BitmapDrawable(tempMyAvatar);
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return drawable;
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetAvatarResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String ID = "id";
    }
}
