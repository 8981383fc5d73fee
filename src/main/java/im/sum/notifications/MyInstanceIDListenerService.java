/*
 * Reacts to a refreshed instance ID token by starting RegistrationIntentService.
 */
package im.sum.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import im.sum.utils.Log;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Log.d("MyInstanceIDLS", "onTokenRefresh");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
