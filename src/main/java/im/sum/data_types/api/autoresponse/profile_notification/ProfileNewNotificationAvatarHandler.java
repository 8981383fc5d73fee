/*
 * Handles an avatar-change notification by reading the user and a Base64 avatar from the "data"
 * object, decoding it to a bitmap and writing it as a PNG through saveAvatarToStorage. When the
 * user is a known contact, the bitmap is also set on the contact, or a default small avatar is
 * chosen when the payload is too short, and the contact is passed to the contacts controller. Both
 * paths end by broadcasting the contacts and messages update actions. Any failure while reading or
 * decoding is only logged.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;

import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ProfileNewNotificationAvatarHandler implements ProfileUpader {

    /**
     * JSON keys read from the notification; USER and AVATAR live inside the DATA object.
     */
    final String USER = "user";
    final String AVATAR = "avatar";
    final String DATA = "data";

    @Override
    public void process(Account account, JSONObject jsonAnswer) {

        try {
            Log.d("AvatarTest", "Data: " + jsonAnswer.toString());
            JSONObject data = jsonAnswer.getJSONObject(DATA);
            String user = data.getString(USER);
            String avatar = data.getString(AVATAR);
            Contact contact = account.getContact(user);


            // For a user not in the contact list, only the file on disk is written and no contact
            // object changes, but both broadcasts are still sent.
            if (contact == null) {

                byte[] avatarInBytes_Decoded = Base64.decode(avatar.getBytes("UTF-8"), Base64.DEFAULT);
                // A decoded payload shorter than 10 bytes is treated as "no picture", so nothing
                // is decoded or saved.
                if (avatarInBytes_Decoded.length >= 10) {
                    // Fixed scratch buffer handed to BitmapFactory as inTempStorage for the
                    // decode.
                    byte[] byteArrayForBitmap = new byte[17408];
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inTempStorage = byteArrayForBitmap;
                    // If the bytes are not a decodable image, decodeByteArray returns null and the
                    // later compress call fails inside saveAvatarToStorage, where the error is
                    // caught and logged.
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(null, BitmapFactory.decodeByteArray(avatarInBytes_Decoded, 0, avatarInBytes_Decoded.length, opt));

                    saveAvatarToStorage(user, bitmapDrawable.getBitmap());

                }
                Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                SUMApplication.app().sendBroadcast(intentUpdateContacts);
                Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                SUMApplication.app().sendBroadcast(intentUpdateMessages);

            } else {

                byte[] avatarInBytes = avatar.getBytes("UTF-8");
                byte[] avatarInBytes_Decoded = Base64.decode(avatarInBytes, Base64.DEFAULT);
                BitmapDrawable bitmapDrawable;
                // The flag is set even when the payload is too short and only a default avatar is
                // chosen.
                contact.isAvatarExist = true;
                // For a short payload the default avatar depends on contact type: "auth" gets the
                // white one, "getauth" or "setauth" the black one, and any other type keeps its
                // current avatar.
                if (avatarInBytes_Decoded.length < 10) {
                    if (contact.type.contentEquals("auth")) {
                        contact.avatar = Resources.Avatar.SMALL_WHITE;
                    } else if (contact.type.contentEquals("getauth") || contact.type.contentEquals("setauth")) {
                        contact.avatar = Resources.Avatar.SMALL_BLACK;
                    }
                } else {
                    byte[] byteArrayForBitmap = new byte[17408];
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inTempStorage = byteArrayForBitmap;
                    bitmapDrawable = new BitmapDrawable(null, BitmapFactory.decodeByteArray(avatarInBytes_Decoded, 0, avatarInBytes_Decoded.length, opt));
                    contact.setAvatar(bitmapDrawable);
                    saveAvatarToStorage(contact.getUserName(), bitmapDrawable.getBitmap());

                }

                // Reached from both the short-payload and decoded branches, so the contact is
                // handed to the controller either way.
                account.getContactsController().updateContact(contact);
                Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                SUMApplication.app().sendBroadcast(intentUpdateContacts);
                Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                SUMApplication.app().sendBroadcast(intentUpdateMessages);

            }
        } catch (Exception e) {
            Log.d("AvatarTest", "Exception: " + e);
        }

    }


    /**
     * Writes bm as a PNG to the external storage directory under SafeUM/avatars, creating both
     * directories first; mkdir results are ignored, so directories that already exist are fine.
     * Every error is logged and swallowed, so callers never see a failure.
     */
    private void saveAvatarToStorage(String username, Bitmap bm) {

        FileOutputStream outStream = null;

        try {
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            String sumDirectory = extStorageDirectory + "/SafeUM/";
            File sumDir = new File(sumDirectory);
            sumDir.mkdir();
            String avatarsDirectory = sumDirectory + "/avatars/";
            File avatarsDir = new File(avatarsDirectory);
            avatarsDir.mkdir();

            // The leading dot gives the file a hidden name, e.g. user "bob" becomes ".bob.asum".
            File file = new File(extStorageDirectory, "/SafeUM/avatars/." + username + ".asum");
            String avatarsCanonical = new File(extStorageDirectory, "/SafeUM/avatars").getCanonicalPath();
            // A username such as "../x" resolves outside the avatars directory and the write is
            // skipped; the appended separator also rejects a sibling path like "avatars2".
            if (!file.getCanonicalPath().startsWith(avatarsCanonical + File.separator)) {
                Log.d("SaveAvatar", "Invalid avatar file name");
                return;
            }
            outStream = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
            Log.d("SaveAvatar", "Success");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("SaveAvatar", "Catch 1");
        } catch (IOException e) {
            Log.d("SaveAvatar", "Catch 2");
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("SaveAvatar", "Catch 3");
            e.printStackTrace();
        }finally {
            // Closes the stream if the try block exited before its own close; closing an
            // already-closed FileOutputStream has no effect.
            if(outStream!=null){
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
