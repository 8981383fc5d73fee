/*
 * Checks that profile edits made by one account reach a friend signed in on the same app. profpeer
 * and profuser are registered and befriended on the server, and both are logged in. seen is
 * profpeer's contact entry for profuser, so each wait on it shows a change arriving at the other
 * account. The test rejects a short nickname, saves a name and birth date, sets and removes an
 * avatar through gallery and crop results, and finally sets a status.
 */
package im.sum.viewer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.Contact;
import im.sum.configuration.Resources;
import im.sum.store.SUMApplication;
import im.sum.viewer.messages.Chats;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Server;

@RunWith(AppRunner.class)
public class ProfileTest {

    @Test
    public void profileAvatarAndStatusReachTheOtherAccount() throws Exception {
        Server.start().register("profpeer", "secret123");
        Server.start().register("profuser", "secret123");
        Server.start().befriend("profpeer", "profuser");
        Chats.logIn("profpeer", "secret123");
        MainActivity main = Chats.addAccount("profuser", "secret123");
        Contact seen = SUMApplication.app().getAccountManager().getAccount("profpeer").getContact("profuser");

        SettingsSteps.settingsRow(main, R.id.settings_fragment_edit_user_profile);
        UserProfileActivity profile = Ui.next(UserProfileActivity.class);
        Ui.waitFor("profile loaded", () -> "profuser".equals(((TextView) profile.findViewById(R.id.etNickName)).getText().toString()));

        // A nickname under four characters is marked and not sent.
        Ui.type(profile, R.id.etNickName, "ab");
        Ui.click(profile, R.id.ibProfileSave);
        // The error mark is checked by the resource the field's background was created from.
        assertEquals(R.drawable.textfild_error, shadowOf(profile.findViewById(R.id.etNickName).getBackground()).getCreatedFromResId());

        Ui.type(profile, R.id.etNickName, "Pro User");
        Ui.type(profile, R.id.etFirstName, "Ann");
        // Birth date from the picker, whose months count from 0: index 4 is May.
        Ui.click(profile, R.id.etDateOfBirdth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("date picker closed", () -> !picker.isShowing());
        assertEquals("1990-05-17", ((TextView) profile.findViewById(R.id.etDateOfBirdth)).getText().toString());
        Ui.click(profile, R.id.ibProfileSave);
        Ui.waitFor("nickname at the other account", () -> "Pro User".equals(seen.nickname));
        Ui.waitFor("profile saved", () -> "Ann".equals(SUMApplication.app().getAccountManager().getCurrentAccount().getProfile().getFirstName()));
        // Reads the birth date straight from the server. The reply's data field is itself a JSON
        // string, hence the second parse.
        assertEquals("1990-05-17", new JSONObject(new JSONObject(Server.start().send("profuser",
                "{\"action\":\"Profile\",\"subaction\":\"Get\",\"id\":\"1\"}")).getString("data")).getString("dateofbirth"));

        // Avatar: a picture from the gallery, then its crop, as those apps hand them back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is marked mounted first so the public DCIM directory can be used. The
        // 300 by 200 JPEG is a blank picture for the gallery result.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "me.jpg");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        avatarMenu(profile, 1);
        // Item 1 starts the gallery pick. Its result, carrying the file's URI, makes the screen
        // start the crop, and the crop's output URI names the file the test then writes in place
        // of the crop app.
        ShadowActivity.IntentForResult pick = SettingsSteps.forResult(profile, Crop.REQUEST_PICK);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = SettingsSteps.forResult(profile, UCrop.REQUEST_CROP);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(cropped.getPath()));
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // Done when the friend's contact has an avatar flag and an avatar other than the small
        // white default.
        Ui.waitFor("avatar at the other account", () -> seen.isAvatarExist && seen.getAvatar() != Resources.Avatar.SMALL_WHITE);
        assertNotSame(Resources.Avatar.SMALL_WHITE, SUMApplication.app().getAccountManager().getCurrentAccount().getAvatar());
        // Compared by identity: the view must hold the very drawable the account returns.
        Ui.waitFor("avatar shown", () -> ((ImageView) profile.findViewById(R.id.myAvatarImageView)).getDrawable()
                == SUMApplication.app().getAccountManager().getCurrentAccount().getAvatar());

        // Item 2 of the same menu removes the avatar, after which both sides fall back to
        // SMALL_WHITE.
        avatarMenu(profile, 2);
        Ui.waitFor("avatar deleted at the other account", () -> seen.getAvatar() == Resources.Avatar.SMALL_WHITE);
        Ui.waitFor("avatar deleted here", () -> SUMApplication.app().getAccountManager().getCurrentAccount().getAvatar() == Resources.Avatar.SMALL_WHITE);

        // Status from the settings tab: its first row is "away" when online.
        profile.finish();
        Ui.click(main, R.id.llStatusMain);
        Ui.waitFor("status panel", () -> main.findViewById(R.id.llStatusFirst).isShown());
        Ui.click(main, R.id.llStatusFirst);
        Ui.waitFor("status at the other account", () -> "away".equals(seen.getStatus()));
    }

    /**
     * Taps the avatar button, clicks the item at the given index in the dialog's list, then idles
     * so the choice's work runs.
     */
    private static void avatarMenu(UserProfileActivity profile, int item) {
        Ui.click(profile, R.id.myAvatarTakePhotoButton);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(item);
        Ui.idle();
    }
}
