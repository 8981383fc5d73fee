/*
 * Holds a single shared player for the incoming push-message sound. It plays only when the
 * notification-audio flag is on, the "sounds" preference is true (true when unset), and the tone
 * is not already playing. The ringer mode is not checked here.
 */
package im.sum.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

public class GCMNotificationPlayer {
    private static GCMNotificationPlayer instance = new GCMNotificationPlayer();
    private final String SOUNDS = "sounds";
    private String APPLICATION_SETTING = "application_settings";

    private final Uri authSoundURI = Uri.parse("android.resource://" + SUMApplication.app().getPackageName() + "/raw/incoming_gcm_message");

    private Ringtone ringtone = RingtoneManager.getRingtone(SUMApplication.app(), authSoundURI);
    private final SharedPreferences sp = SUMApplication.app().getSharedPreferences(APPLICATION_SETTING, Context.MODE_PRIVATE);

    private GCMNotificationPlayer() {}

    public static GCMNotificationPlayer getInstance() {
        return instance;
    }

    public void play() {
        // The preference is read on every call, so a changed setting applies at once.
        boolean isSounds = sp.getBoolean(SOUNDS, true);
        if (StaticData.NOTIFICATION_AUDIO && isSounds && !instance.ringtone.isPlaying()) {
            instance.ringtone.play();
        }
    }

}
