/*
 * Singleton that holds the sound for incoming messages and plays it, optionally with a short
 * vibration. updateRingtone picks the sound from a saved preference URI, or from the bundled raw
 * resource when none is saved, and replaces the shared Ringtone. play and mediaNotification use
 * that Ringtone, so updateRingtone has to run first because the field starts unset. Playback is
 * gated by a global audio flag, the ringer mode and whether the sound is already playing.
 */
package im.sum.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

public class RingtonePlayer {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static RingtonePlayer instance = new RingtonePlayer();
    private final String soundMessagesURI = "sound_messages_uri";
    private Ringtone ringtone;

    private RingtonePlayer(){
    }

    public static RingtonePlayer getInstance(){
        return instance;
    }

    public void updateRingtone() {

        SharedPreferences sharedPreferences = SUMApplication.app()
                .getSharedPreferences("application_settings", Activity.MODE_PRIVATE);
        // An empty default stands for "no custom sound chosen" and selects the bundled sound
        // below.
        String soundURI = sharedPreferences.getString(soundMessagesURI, "");
        Ringtone newRingtone;

        if (!soundURI.equals("")) {
            Uri customUri = Uri.parse(soundURI);
            newRingtone = RingtoneManager.getRingtone(SUMApplication.app(), customUri);
        } else {
            Uri defaultRintoneUri = Uri.parse("android.resource://" + SUMApplication.app().getPackageName() + "/raw/incoming_message");
            newRingtone = RingtoneManager.getRingtone(SUMApplication.app(), defaultRintoneUri);
        }

        // Written through the static instance, which is the same object as this because of the
        // singleton.
        instance.ringtone = newRingtone;
    }

    public void play(){
        // Plays only if notification audio is on, the ringer is in normal mode and the sound is
        // not already playing, so a burst of messages does not restart it.
        if (StaticData.NOTIFICATION_AUDIO && isNotSilenceMode() && !instance.ringtone.isPlaying())
            instance.ringtone.play();
    }

    public boolean isNotSilenceMode() {
        // Defaults to true when there is no application context, so the sound is not suppressed in
        // that case.
        boolean isNormal = true;
        Context appContext = SUMApplication.app();

        if (appContext != null){
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Silent and vibrate ringer modes both count as silence here.
            isNormal = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        }

        return isNormal;
    }

    public void mediaNotification() {

        getInstance().play();

        if (SUMApplication.isVibrationEnable()) {
            Vibrator v = (Vibrator) SUMApplication.app().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 ms. This depends only on the vibration setting, so it also happens
            // when the sound was skipped.
            v.vibrate(500);
        }
    }

}
