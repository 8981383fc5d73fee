/*
 * Shows the incoming-call screen over the lock screen. getInVideoIntent builds the launch intent.
 * onCreate disables the keyguard, reads the caller, call type and Payload from the extras, and
 * resolves names and avatars. It also registers a receiver that closes the screen on remote
 * hang-up and loads a ringtone asset whose load callback starts the looping ring and vibration.
 * Accept opens the video or audio call activity; decline notifies the engine and drops the pending
 * call. Both of these, and onDestroy, go through stopSound, and onStop re-enables the keyguard.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.SoundsPlayer;
import fm.android.conference.webrtc.VideoCall;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.UtilsEngine;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.BaseHandler;

import java.io.IOException;

public class CallIncomingActivity extends Activity implements SoundPool.OnLoadCompleteListener{

    /**
     * Number of streams the SoundPool may play at once.
     */
    final int MAX_STREAMS = 5;

    private SoundPool soundPool;
    private int soundCall;
    private MediaPlayer mp;
    /**
     * Kept from onCreate so onStop can re-enable the keyguard that was disabled there.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    private SUMApplication app = SUMApplication.app();

    private ChannelType type;
    /**
     * Registered in initiateComponent and unregistered in onDestroy.
     */
    private BaseHandler remoteDisconnect;

    private Payload payload;

    Button acceptButton, declineButton;
    private TextView mSenderLogin;
    private ImageView mSenderAvatar;
    private ImageView mReceiverAvatar;
    private TextView mReceiverOwnerLogin;

    String contactsName;
    private Account acc;

    private Intent intent;

    /**
     * Builds a launch intent for an incoming video call. The second USER_LOGIN put replaces the
     * first, so onCreate reads fromSender rather than the message sender. NEW_TASK is needed
     * because the intent is built on the application context. OPENED_FROM_BACKGROUND records
     * whether the app was in the background when the intent was built.
     */
    public static Intent getInVideoIntent(MessageData messageData, String fromSender, Payload payload)
    {
        Intent intent = new Intent(SUMApplication.app(), CallIncomingActivity.class);
        intent.putExtra("PAYLOAD", payload);
        intent.putExtra("RECEIVER_LOGIN", messageData.getReceiver());
        intent.putExtra("USER_LOGIN", messageData.getSender());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", fromSender);
        intent.putExtra("CALL_TYPE", ChannelType.VIDEO_CALL);
        intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared here and set back to true in onDestroy, marking the span while this screen
        // exists.
        app.setInterrupt(false);
        setContentView(R.layout.activity_call);
        intent = getIntent();
        // Disabling the keyguard lets the call screen appear on a locked device; onStop re-enables
        // it.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(Utils.class.getSimpleName());
        keyguardLock.disableKeyguard();


        contactsName = intent.getStringExtra("USER_LOGIN");
        type = (ChannelType) intent.getSerializableExtra("CALL_TYPE");

        acc = app.getAccountManager().getCurrentAccount();

        mSenderLogin = (TextView) findViewById(R.id.sender_login);
        acceptButton = (Button)findViewById(R.id.acceptCallBut);
        declineButton = (Button)findViewById(R.id.declineCallBut);
        mSenderAvatar = (ImageView) findViewById(R.id.sender_avatar);
        mReceiverAvatar = (ImageView) findViewById(R.id.receiver_avatar);
        mReceiverOwnerLogin = (TextView) findViewById(R.id.receiver_owner_login);
        initiateComponent();

        String senderName = null;
        String receiverName;
        Drawable senderAvatarDrawable;
        Drawable receiverAvatarDrawable;

        // The Payload extra must be present, since all naming below reads the sender, receiver and
        // room from it.
        payload = (Payload) getIntent().getParcelableExtra("PAYLOAD");
        // For group calls, the sender side shows the group avatar and the room name; the name
        // stays null when the receiving account or the group is not found. The receiver side shows
        // the receiving account's nick or, failing that, the raw receiver login.
        if (payload.isGroup()) {
            Account account = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());

            senderAvatarDrawable = Resources.Avatar.GROUP;
            receiverAvatarDrawable = Utils.getAvatarFromStorage(payload.getReciever());

            GroupData group = account != null ? account.getGroup(payload.getRoomid()) : null;
            if (group != null) {
                senderName = group.getRoomName();
            }
            if (account != null) {
                receiverName = account.getRealNick();
            } else {
                receiverName = payload.getReciever();
            }
        } else {
            // For one-to-one calls, the sender's contact display name is preferred. It falls back
            // to the raw sender login when the contact or the receiving account is unknown.
            senderAvatarDrawable = Utils.getAvatarFromStorage(payload.getSender());
            receiverAvatarDrawable = Utils.getAvatarFromStorage(payload.getReciever());

            Account account = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
            if (account != null) {
                receiverName = account.getRealNick();

                Contact sender = account.getContact(payload.getSender());
                if (sender != null) {
                    senderName = sender.getDisplayName();
                } else {
                    senderName = payload.getSender();
                }
            } else {
                receiverName = payload.getReciever();
                senderName = payload.getSender();
            }
        }

        mSenderAvatar.setImageDrawable(senderAvatarDrawable);
        mReceiverAvatar.setImageDrawable(receiverAvatarDrawable);
        mSenderLogin.setText(senderName);
        mReceiverOwnerLogin.setText(receiverName);

        // The SoundPool only loads the asset: onLoadComplete then calls playSound, which rings
        // through a MediaPlayer. If opening the asset fails, load is never called, so no ring
        // starts.
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);

        try {
            AssetFileDescriptor descriptor = getAssets().openFd("Callisto.ogg");
            soundCall = soundPool.load(descriptor, 1);
            descriptor.close();
        } catch (IOException exeption) {
        }

        Utils.wakeUpScreen(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
    }

    /**
     * Creates the remote-disconnect receiver and registers it with the filter BaseHandler returns
     * for it; any matching broadcast finishes the screen.
     */
    private void initiateComponent() {
        remoteDisconnect = new BaseHandler(CallIncomingActivity.class.toString()) {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                finish();
            }
        };
        registerReceiver(remoteDisconnect, remoteDisconnect.getIntentFilter());
    }

    /**
     * Chooses VideoCall for VIDEO_CALL and AudioCallActivity for any other type. It forwards the
     * group room id only if the launch intent carried one and passes the caller login and this
     * class name as the source. It then stops ringing and closes.
     */
    public void onClickAcceptButton (View v) {
        Intent intentCall;
        if (type == ChannelType.VIDEO_CALL)
            intentCall = new Intent(CallIncomingActivity.this, VideoCall.class);
        else
            intentCall = new Intent(CallIncomingActivity.this, AudioCallActivity.class);

        if(intent.hasExtra("GROUP_ROOM_ID")) {
            intentCall.putExtra("GROUP_ROOM_ID", intent.getStringExtra("GROUP_ROOM_ID"));
        }

        intentCall.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", getClass().toString());
        intentCall.putExtra("USER_LOGIN", contactsName);
        startActivity(intentCall);
        stopSound();
        finish();
    }

    @Override
    protected void onDestroy(){
        app.setInterrupt(true);
        if (remoteDisconnect != null) {
            unregisterReceiver(remoteDisconnect);
        }
        stopSound();
        super.onDestroy();
    }

    /**
     * Runs from accept, decline and onDestroy, so it can run more than once. Each player is
     * released only while still held and then nulled, so a repeat call only stops vibration again.
     */
    private void stopSound() {
        if (soundPool != null) {
            soundPool.stop(soundCall);
            soundPool.release();
            soundPool = null;
        }

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }

        SoundsPlayer.getInstance().stopVibrationSignal();
    }

    /**
     * Acts only when the caller is known: it tells the engine that the call of this type is
     * broken, removes the call from the current account's P2P controller and cancels the pending
     * call future task. Ringing then stops and the screen closes.
     */
    public void onClickDeclineButton (View v)
    {
        if (contactsName != null) {
            WebRTCEngine.notifyCommunicationBreak(contactsName, type);
            acc.getP2PController().removeCall(contactsName);
            SUMApplication.app().removeFuture(CallFutureTask.TAG);
        }
        stopSound();
        finish();
    }

    /**
     * Plays the looping ring only when the device is not in silent mode and notification audio is
     * on; vibration starts either way.
     */
    public void playSound() {
        if (UtilsEngine.isNotSilenceMode(this)) {
            if (StaticData.NOTIFICATION_AUDIO) {
                mp = MediaPlayer.create(this, R.raw.callisto);
                mp.setLooping(true);
                mp.start();
            }
        }
        SoundsPlayer.getInstance().vibrationSignal();
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        playSound();
    }
}
