/*
 * Finishes one activity when a remote-bye broadcast arrives. getIntent builds that broadcast with
 * the sender as an extra. register and unregister attach this receiver to the application context.
 * The isRegister flag makes repeated calls no-ops and keeps unregister from calling
 * unregisterReceiver when nothing is registered. Because the application context holds the
 * registered receiver, and the receiver holds the activity, unregister should run before the
 * activity is discarded.
 */
package fm.android.conference.webrtc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public final class RemoteByeListener extends BroadcastReceiver {
  private final Activity activity;
  private static final String TAG = RemoteByeListener.class.getSimpleName();

  private boolean isRegister;

  public RemoteByeListener(Activity activity) {
    this.activity = activity;
  }
  
  public static Intent getIntent(final String sender) {
    Log.d(TAG, "RemoteBye=["+sender+"]");
    final Intent intent = new Intent("fm.android.conference.webrtc.RemoteByeListener");
    intent.putExtra("fm.android.conference.webrtc.RemoteByeListener.SENDER", sender);
    return intent;
  }

  /**
   * Register a new broadcaster listener.
   */
  public void register() {
    Log.d(TAG, "register=["+activity+"]");
    if (!isRegister) {
      isRegister = true;
      SUMApplication.app().registerReceiver(this, new IntentFilter("fm.android.conference.webrtc.RemoteByeListener"));
    }
  }
  
  /**
   * Unregister the receiver.
   */
  public void unregister() {
    Log.d(TAG, "unregister=["+activity+"]");
    if (isRegister) {
      isRegister = false;
      SUMApplication.app().unregisterReceiver(this);
    }
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "onReceive=["+intent.getStringExtra("fm.android.conference.webrtc.RemoteByeListener.SENDER")+"]");
    // Any matching broadcast finishes the activity; the sender extra is only logged, never
    // checked.
    activity.finish();
  }
}
