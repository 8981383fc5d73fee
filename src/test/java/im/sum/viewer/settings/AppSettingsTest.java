/*
 * Checks that the app settings screen keeps its switches and message tone between opens. A new
 * account opens the screen, flips three switches, and checks that two static flags follow them. It
 * then answers the tone picker once with a cancel and once with a chosen tone. A freshly built
 * SettingActivity must show the same state.
 */
package im.sum.viewer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.static_data.StaticData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppRunner.class)
public class AppSettingsTest {

    @Test
    public void switchesAndToneAreKeptForTheNextOpen() {
        MainActivity main = SettingsSteps.logInNew("appsetuser");
        SettingsSteps.settingsRow(main, R.id.fragment_settings_ll_app_setting);
        SettingActivity settings = Ui.next(SettingActivity.class);

        // First open: sounds and vibration on, EXIF and notifications off.
        assertTrue(checked(settings, R.id.swSounds));
        assertTrue(checked(settings, R.id.swVibrations));
        assertFalse(checked(settings, R.id.swExif));
        // Sounds goes off, EXIF goes on and notifications go on. The static flags are checked
        // right after the clicks, so the switches set them at once.
        Ui.click(settings, R.id.swSounds);
        Ui.click(settings, R.id.swExif);
        Ui.click(settings, R.id.swNotifications);
        assertFalse(StaticData.NOTIFICATION_AUDIO);
        assertTrue(StaticData.SAVE_EXIF);

        // The tone picker: first left without a choice, then a tone is picked.
        Ui.click(settings, R.id.lv_SmsSound);
        // The picker is matched by request code 5, and forResult passes over any earlier starts. A
        // cancelled result leaves the row at its default label.
        ShadowActivity.IntentForResult picker = SettingsSteps.forResult(settings, 5);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Default tone", text(settings, R.id.lv_SmsSound));
        // The phone has that tone to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The default notification URI was just given media info with a 500 ms duration and no
        // preparation delay, so the player can open the tone the picker returns.
        Ui.click(settings, R.id.lv_SmsSound);
        picker = SettingsSteps.forResult(settings, 5);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Settings.System.DEFAULT_NOTIFICATION_URI));
        // Only checks that the label changed from the default and is not empty. The exact title is
        // compared on the second open.
        String tone = text(settings, R.id.lv_SmsSound);
        assertFalse(tone.isEmpty() || tone.equals("Default tone"));
        settings.finish();

        // Opened again, as after a restart: the same choices.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(checked(again, R.id.swSounds));
        assertTrue(checked(again, R.id.swVibrations));
        assertTrue(checked(again, R.id.swExif));
        assertTrue(checked(again, R.id.swNotifications));
        assertEquals(tone, text(again, R.id.lv_SmsSound));
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
