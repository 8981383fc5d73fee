/*
 * Holds a single shared player for the auth-request sound, loaded once from a bundled raw resource
 * as a Ringtone when the class initialises. play sounds only when the global notification-audio
 * flag is on, the ringer is in normal mode, and the tone is not already playing. Repeated requests
 * therefore do not restart it.
 */
package im.sum.notifications;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

public class AuthNotificationPlayer {
    private static AuthNotificationPlayer instance = new AuthNotificationPlayer();

    /**
     * Field initialisers call SUMApplication.app(), so the application must exist before this
     * class is first touched.
     */
    private final Uri authSoundURI = Uri.parse("android.resource://" + SUMApplication.app().getPackageName() + "/raw/auth_request");

    private Ringtone ringtone = RingtoneManager.getRingtone(SUMApplication.app(), authSoundURI);

    private AuthNotificationPlayer(){}

    public static AuthNotificationPlayer getInstance() {
        return instance;
    }

    public void play() {
        if (StaticData.NOTIFICATION_AUDIO && isNotSilenceMode() && !instance.ringtone.isPlaying()) {
            instance.ringtone.play();
        }
    }

    /**
     * Returns true only for normal ringer mode; vibrate and silent give false. With no context it
     * returns true.
     */
    public boolean isNotSilenceMode() {
        boolean isSilence  = true;
        Context context = SUMApplication.app();
        if (context != null)   {
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            isSilence = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        }
        return isSilence;
    }
}
