/*
 * Turns the boolean EXTRA_STATE extra of a broadcast into a callback: true calls onStart, while
 * false or a missing extra calls onFinish; subclasses implement both.
 */
package fm.android.conference.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PhoneStateHandler extends BroadcastReceiver {
    
  @Override
  public final void onReceive(Context context, Intent intent) {
    boolean isCallStarted = intent.getBooleanExtra("EXTRA_STATE", false);
    
    if (isCallStarted) {
      onStart();
    } else {
      onFinish();
    }
  }

  abstract void onStart();
  
  abstract void onFinish();
}
