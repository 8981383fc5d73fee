/*
 * Singleton that plays the bundled sound for a sent message. It uses the same gating as the
 * incoming-message player: the audio flag, normal ringer mode and not already playing. The
 * Ringtone is resolved once, when the class is first loaded, so SUMApplication.app() must be
 * available by then.
 */
package im.sum.notifications;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

public class SendMessageNotificationPlayer {

    private static SendMessageNotificationPlayer instance = new SendMessageNotificationPlayer();
    /**
     * Field initializers run before the constructor body, so this URI is already set when the
     * constructor resolves the Ringtone.
     */
    private final Uri authSoundURI = Uri.parse("android.resource://" + SUMApplication.app().getPackageName() + "/raw/sended_message");
    private Ringtone ringtone;

    private SendMessageNotificationPlayer() {

        ringtone = RingtoneManager.getRingtone(SUMApplication.app(),
                authSoundURI);
    }

    public static SendMessageNotificationPlayer getInstance() {
        return instance;
    }

    public void play() {
        // Skips playback when audio is off, the ringer is silent or vibrate, or the sound is still
        // playing.
        if (StaticData.NOTIFICATION_AUDIO && isNotSilenceMode() && !instance.ringtone.isPlaying())
            instance.ringtone.play();
    }

    public boolean isNotSilenceMode() {

        // Starts as true, so the sound is allowed when no application context exists.
        boolean isNormal = true;
        Context appContext = SUMApplication.app();

        if (appContext != null) {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            isNormal = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        }

        return isNormal;
    }

}
