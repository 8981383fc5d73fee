/*
 * Process-wide singleton that plays call and notification sounds and vibration. playSound(int)
 * plays a resource once and clears isPlaying on completion. playSound(Context, int) loops the call
 * sound, posts itself on the main looper to stop after the given milliseconds, and starts
 * vibration either way. checkStatement refuses a new sound while one is playing, when the ringer
 * is silent or on vibrate, or when notification audio is off.
 */
package fm.android.conference.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class SoundsPlayer implements MediaPlayer.OnCompletionListener, Runnable {
  public static final String TAG = SoundsPlayer.class.getSimpleName();

  private static SoundsPlayer instance = new SoundsPlayer();

  private boolean isPlaying;
  private MediaPlayer mp;
  private Handler handler;

  public static SoundsPlayer getInstance() {
    return instance;
  }

  /**
   * Entries alternate off and on, starting with off: wait 2000 ms, buzz 250 ms. Repeat index 1
   * loops from the first buzz, giving a 250 ms buzz about every 2.25 s until cancelled.
   */
  private static final long[] VIBRATION_PATTERN = { 2000, 250, 2000, 250, 2000, 250, 2000, 250, 2000, 250, 2000, 250 };

  private Vibrator vibrationService;

  public void playSound(int soundResources) {
    Log.d(TAG, "checkStatement: "+checkStatement(SUMApplication.app()));
    if (checkStatement(SUMApplication.app())) {

      Log.d(TAG, "playing...");
      isPlaying = true;

      mp = MediaPlayer.create(SUMApplication.app(), soundResources);
      mp.setLooping(false);
      mp.setOnCompletionListener(this);
      mp.start();
    }
  }

  public void playSound(Context context, int milliseconds) {
    Log.d(TAG, "checkStatement: "+ checkStatement(SUMApplication.app()) + " " + milliseconds);
    if (checkStatement(context)) {

      Log.d(TAG, "playing...");
      isPlaying = true;

      mp = MediaPlayer.create(context, R.raw.call_sound);
      mp.setLooping(true);
      mp.setOnCompletionListener(this);
      mp.start();
      
      handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(this, milliseconds);
    }
    
    // Vibration starts even when checkStatement blocks the sound.
    vibrationSignal();
  }
  
  private boolean checkStatement(Context context) {
    Log.d(TAG, "isPlaying " + isPlaying);
    Log.d(TAG, "isNotSilenceMode " + isNotSilenceMode(context));
    Log.d(TAG, "NOTIFICATION_AUDIO " + StaticData.NOTIFICATION_AUDIO);

    return !isPlaying && isNotSilenceMode(context) && StaticData.NOTIFICATION_AUDIO;
  }

  @Override
  public void run() {
    if (isPlaying) {
      stopSound();
    }
  }
  
  public void vibrationSignal() {
    if (SUMApplication.isVibrationEnable()) {
      vibrationService = (Vibrator) SUMApplication.app().getSystemService(Context.VIBRATOR_SERVICE);
      vibrationService.vibrate(VIBRATION_PATTERN, 1);
    }
  }

  public void stopSound() {
    Log.d(TAG, "stopSound");
    try {
      if (handler != null) {
        handler.removeCallbacks(this);
        handler = null;
      }

      // Only a player still marked as playing is stopped and released here. One that finished was
      // already released in onCompletion and is just dropped by the finally block.
      if (mp != null && isPlaying) {
        mp.stop();
        mp.release();
        mp = null;
      }
      
      stopVibrationSignal();

    } finally {
      isPlaying = false;
      mp = null;
    }
  }

  public void stopVibrationSignal() {
    if (vibrationService != null && vibrationService.hasVibrator()) {
      vibrationService.cancel();
      vibrationService = null;
    }
  }

  public boolean isNotSilenceMode(Context context) {
    // True means sound is allowed. Normal ringer mode, an unlisted mode or a null context return
    // true; silent and vibrate return false.
    boolean  isSilent = true;

    Log.d("isNotSilenceMode", "isNotSilenceMode");
    if (context != null) {
      Log.d("isNotSilenceMode", "1");
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      switch (audioManager.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
          isSilent = false;
          break;

        case AudioManager.RINGER_MODE_VIBRATE:
          isSilent = false;
          break;

        case AudioManager.RINGER_MODE_NORMAL:
          isSilent = true;
          break;
      }
    }

    return isSilent;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Releases the player that finished and clears isPlaying, so checkStatement accepts the next
    // sound.
    mp.release();
    isPlaying = false;
  }
}
