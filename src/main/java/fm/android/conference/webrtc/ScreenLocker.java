/*
 * Wraps a keyguard lock and a proximity wake lock for one activity. keyguardUnlock and
 * keyguardLock disable and re-enable the keyguard, with isDisableKeyguard keeping each step from
 * repeating. screenUnlock acquires the wake lock when it is not held. cancelScreenUnlock releases
 * it only if this object acquired it.
 */
package fm.android.conference.webrtc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import im.sum.utils.Log;

public class ScreenLocker {
  public static final String TAG = ScreenLocker.class.getSimpleName();

  private boolean isDisableKeyguard;
  private boolean isUnlock;

  private KeyguardManager keyguardManager;
  private KeyguardManager.KeyguardLock keyguardLock;
  private PowerManager.WakeLock wakeLock;

  public ScreenLocker(Activity activity) {
    keyguardManager = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
    keyguardLock = keyguardManager.newKeyguardLock(TAG);
    PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
    // A proximity screen-off wake lock turns the screen off while the proximity sensor is covered,
    // as with the phone held at the ear.
    wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, activity.getLocalClassName());
  }

  public void keyguardUnlock() {
    Log.d(TAG, "keyguardUnlock " + isDisableKeyguard);
    if (!isDisableKeyguard) {
      keyguardLock.disableKeyguard();

      isDisableKeyguard = true;
    }
  }

  public void keyguardLock() {
    Log.d(TAG, "keyguardLock " + isDisableKeyguard);
    if (isDisableKeyguard) {
      keyguardLock.reenableKeyguard();

      isDisableKeyguard = false;
    }
  }

  public void screenUnlock() {
    Log.d(TAG, "wakeLock before: "+wakeLock);
    if (!wakeLock.isHeld()) {

      wakeLock.acquire();

      isUnlock = true;
    }
  }

  public void cancelScreenUnlock() {
    Log.d(TAG, "cancelScreenUnlock "+wakeLock);
    // Failures during release are swallowed; isUnlock then stays true, so a later call tries
    // again.
    try {
      if (isUnlock) {
        wakeLock.release();

        isUnlock = false;
      }
    } catch (Exception ignored) {

    }
  }

}
