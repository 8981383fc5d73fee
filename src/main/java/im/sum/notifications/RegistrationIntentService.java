/*
 * Fetches a GCM registration token for the app's sender ID, stores it as the app's push ID,
 * registers it with the server as this device's push target, and subscribes it to each topic in
 * TOPICS. The steps run in that order inside one try block, so a failure in any of them skips the
 * later ones and is logged and posted as an error event. The server call is asynchronous. Its
 * success callback marks this device as the push-enabled one in the current account's device list
 * and then stores the token locally. Topic subscription does not wait for that callback.
 */
package im.sum.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.devices.SetDeviceRequest;
import im.sum.data_types.api.devices.SetDeviceResponse;
import im.sum.event.EventController;
import im.sum.event.argument.ErrorArgs;
import im.sum.store.Account;
import im.sum.store.GCMClientManager;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    /**
     * Each name is subscribed as "/topics/<name>". With the single entry here, the token joins
     * "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken is a blocking network call, which is acceptable here because IntentService
            // runs onHandleIntent on a worker thread.
            String token = instanceID.getToken(SUMApplication.app().getSenderID(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i("RegIntentService", "GCM Registration Token: " + token);

            // The token is kept on the application before the server hears of it, so it is set
            // even if the server request later fails.
            SUMApplication.app().setPushID(token);

            sendRegistrantToServer(token);

            subscribeTopics(token);
        } catch (Exception e) {
            Log.e("RegIntentService", "Failed to complete token refresh", e);
            EventController.getInstance().post(ErrorArgs.newBuilder()
                    .sorces(getClass())
                    .reason("gcm registration error")
                    .exception(e)
                    .build());

        }
    }

    private void sendRegistrantToServer(String pushUID) {

        SetDeviceRequest setDeviceRequest = new SetDeviceRequest();
        setDeviceRequest.setDeviceUID(SUMApplication.app().getDeviceID());
        setDeviceRequest.setDeviceData(Utils.getDeviceName(), true, pushUID, true);
        setDeviceRequest.setCallBack(new AbstractInvoker<SetDeviceResponse>() {

            @Override
            public void onSuccess(SetDeviceResponse response) {

                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                // With no current account the device list is left alone, but the token is still
                // stored below.
                if (account != null) {
                    // Push ends up true only for the entry whose UID matches this device's ID;
                    // every other device in the list is switched to false.
                    for (DeviceData deviceData : account.getDeviceList()) {
                        if (deviceData.getDeviceUID().contentEquals(SUMApplication.app().getDeviceID())) {
                            deviceData.setPush(true);
                        } else
                            deviceData.setPush(false);
                    }
                }

                // The token is persisted only once the server has accepted it, so a failed request
                // leaves the previously stored ID in place.
                GCMClientManager.storeRegistrationId(RegistrationIntentService.this.getApplicationContext(), pushUID);
            }

            @Override
            public void onError(SetDeviceResponse response) {
                super.onError(response);
            }
        });
        // execute returns before the response arrives, so subscribeTopics runs right after this
        // without waiting for onSuccess.
        setDeviceRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            // An IOException from subscribe propagates to onHandleIntent and ends up in its error
            // event.
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
