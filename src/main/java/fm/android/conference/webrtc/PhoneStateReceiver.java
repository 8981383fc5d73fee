/*
 * Relays telephony phone-state broadcasts as the app's CALL_ACTION broadcast with a boolean
 * EXTRA_STATE, the extra that PhoneStateHandler subclasses read.
 */
package fm.android.conference.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
  public static final String TAG = PhoneStateReceiver.class.getSimpleName();
  
  @Override
  public void onReceive(Context context, Intent intent) {
    final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

    // Only RINGING (sent as true) and IDLE (sent as false) are forwarded; OFFHOOK, any other state
    // or a missing extra sends nothing.
    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
      final Intent phoneStateIntent = new Intent("fm.android.conference.webrtc.CALL_ACTION");
      phoneStateIntent.putExtra("EXTRA_STATE", true);
      context.sendBroadcast(phoneStateIntent);

    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
      final Intent phoneStateIntent = new Intent("fm.android.conference.webrtc.CALL_ACTION");
      phoneStateIntent.putExtra("EXTRA_STATE", false);
      context.sendBroadcast(phoneStateIntent);
    }
  }
}
