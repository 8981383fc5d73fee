/*
 * Runs the in-call screen of an audio call: it shows both parties, a call timer, microphone and
 * speaker toggles, a cancel button and a control for a participant slider. Callers drive it
 * through startCallChronometer when the call connects, breakCommunication when the link drops, and
 * stop and getCallTime at the end. A drop shows a reconnecting message and arms ReconnectWaiter, a
 * 30-second alarm whose broadcast changes that message to "Timeout"; a later startCallChronometer
 * or stopReconnectWaiter disarms it. The keyguard is unlocked on view creation and locked on
 * destroy.
 */
package fm.android.conference.webrtc;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import im.sum.chat.ImageManager;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;

public class InnerAudioFragment extends Fragment {

    public final static String TAG = InnerAudioFragment.class.getSimpleName();

    private ImageView mIvAvaOpponentMain;
    private ImageView mIvMyAvatarCallMain;
    private ImageButton mIbParticipants;
    private TextView mTvOpponentLoginMain;
    private TextView mTvMyLoginCallMain;
    private TextView mTextEncrypting;
    private Chronometer chronometer;
    private ToggleButton mMicrophoneButton;
    private ToggleButton mSpeakerButton;
    private Button mBtnCancel;

    private Account account;
    private AudioCallActivity activity;
    private CallArgument callArgument;
    private AudioStreamManager audioManager;

    /**
     * Set when the link drops, so the next startCallChronometer keeps the running timer instead of
     * resetting it.
     */
    private boolean isCommunicationBroken;
    private ReconnectWaiter callReconnector;
    private ScreenLocker screenLocker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        account = SUMApplication.app().getAccountManager().getCurrentAccount();
        audioManager = AudioStreamManager.getInstance();
        callReconnector = new ReconnectWaiter();

        // The host must be an AudioCallActivity; its cancelListener is attached to the cancel
        // button in init.
        activity = (AudioCallActivity) getActivity();
        callArgument = getArguments().getParcelable(CallArgument.TAG);

        screenLocker = new ScreenLocker(getActivity());

        View v = inflater.inflate(R.layout.fragment_inner_audio_call, null);
        // init must run before initView, which writes into the views init finds.
        init(v);
        initView(callArgument);
        screenLocker.keyguardUnlock();
        Log.d(TAG, "onCreateView");
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        screenLocker.keyguardLock();
    }

    @Override
    public void onResume() {
        super.onResume();
        chronometer.refreshDrawableState();
    }

    void init(View v) {

        mIvAvaOpponentMain = (ImageView) v.findViewById(R.id.iv_ava_opponent_main);
        mIvMyAvatarCallMain = (ImageView) v.findViewById(R.id.iv_my_avatar_call_main);
        mBtnCancel = (Button) v.findViewById(R.id.btn_cancel);
        mTvOpponentLoginMain = (TextView) v.findViewById(R.id.tv_opponent_login_main);
        mTvMyLoginCallMain = (TextView) v.findViewById(R.id.tv_my_login_call_main);
        mTextEncrypting = (TextView) v.findViewById(R.id.text_encrypting);
        chronometer = (Chronometer) v.findViewById(R.id.chronometer_encrypting);
        mIbParticipants = (ImageButton) v.findViewById(R.id.ib_participants);
        mMicrophoneButton = (ToggleButton) v.findViewById(R.id.microphone_control);
        mSpeakerButton = (ToggleButton) v.findViewById(R.id.spiker_control);

        // Ignores isChecked and flips the current device: speaker phone becomes earpiece and
        // earpiece becomes speaker phone; any other device is left as it is.
        mSpeakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (audioManager.getSelectedAudioDevice() == AudioStreamManager.AudioDevice.SPEAKER_PHONE) {
                    audioManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
                } else if (audioManager.getSelectedAudioDevice() == AudioStreamManager.AudioDevice.EARPIECE) {
                    audioManager.setAudioDevice(AudioStreamManager.AudioDevice.SPEAKER_PHONE);
                }
            }
        });

        // Checked means the microphone is muted.
        mMicrophoneButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (audioManager != null) {
                    audioManager.setMicrophoneMute(isChecked);
                }
            }
        });

        // The participants button and taps on the background send the same broadcast to
        // AudioCallFragment, told apart only by SLIDER_ACTION 1 or 0.
        mIbParticipants.setOnClickListener(openSliderListener);
        v.setOnClickListener(layoutSliderListener);
        mBtnCancel.setOnClickListener(activity.cancelListener);
    }

    private void initView(CallArgument callArgument) {

        Drawable opponentAvatar;
        Drawable mineAvatar;
        String opponentLogin;

        // Group calls need the room to exist in the account's groups, since getGroup's result is
        // used without a null check.
        if (callArgument.hasGroup()) {
            opponentAvatar = Resources.Avatar.GROUP;
            opponentLogin = account.getGroup(callArgument.roomID).getRoomName();
        } else {

            Contact contact = account.getContact(callArgument.getUser());
            account.getConnections().getSipClient().setCurrentCallOpponent(callArgument.sender);

            // Without a matching contact, the raw sender id and the default white avatar are
            // shown.
            if (contact != null) {
                opponentAvatar = ImageManager.getDrawable(contact.getAvatar());
                opponentLogin = contact.getDisplayName();
            } else {
                opponentLogin = callArgument.sender;
                opponentAvatar = Resources.Avatar.SMALL_WHITE;
            }
        }

        // Push-started calls take both avatars from stored files keyed by sender and receiver,
        // replacing the avatar chosen above.
        if (callArgument.isPushCall) {
            opponentAvatar = ImageManager.getDrawable(Utils.getAvatarFromStorage(callArgument.sender));
            mineAvatar = ImageManager.getDrawable(Utils.getAvatarFromStorage(callArgument.receiver));
        } else {
            mineAvatar = ImageManager.getDrawable(account.getAvatar());
        }

        mIvAvaOpponentMain.setImageDrawable(opponentAvatar);

        // A phone contact matching the sender's number overrides the name chosen above.
        if (SumContract.isAccessContacts()) {
            String displayName = SyncUtils.getContactDisplayNameByNumber(callArgument.sender);
            if (displayName != null) {
                opponentLogin = displayName;
            }
        }

        mTvOpponentLoginMain.setText(opponentLogin);
        mIvMyAvatarCallMain.setImageDrawable(mineAvatar);
        // The user's own name always comes from the current account, even on push calls.
        mTvMyLoginCallMain.setText(account.getRealNick());
    }

    View.OnClickListener openSliderListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().sendBroadcast(new Intent(AudioCallFragment.TAG).putExtra(AudioCallFragment.SLIDER_ACTION, 1));
        }
    };

    View.OnClickListener layoutSliderListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().sendBroadcast(new Intent(AudioCallFragment.TAG).putExtra(AudioCallFragment.SLIDER_ACTION, 0));
        }
    };

    /**
     * The null checks cover calls made before onCreateView. On the first connect the base is set
     * to now, so 90 s later the timer shows 01:30. After a drop the chronometer, never stopped by
     * breakCommunication, keeps its base so call time continues, and the encrypting text is
     * restored while hidden.
     */
    void startCallChronometer() {
        if (chronometer != null && mTextEncrypting != null) {
            if (!isCommunicationBroken) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
            } else {
                isCommunicationBroken = false;
                mTextEncrypting.setText(R.string.en_message);
            }
            mTextEncrypting.setVisibility(View.GONE);
            chronometer.setVisibility(View.VISIBLE);
            callReconnector.stop();
        }
    }

    void breakCommunication() {
        // The flag is set even when the views are missing, so the next startCallChronometer still
        // will not reset the timer.
        isCommunicationBroken = true;
        if (mTextEncrypting != null && chronometer != null) {
            mTextEncrypting.setText(R.string.call_reconnecting);
            mTextEncrypting.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.GONE);
            callReconnector.initialize(activity);
        }
    }

    /**
     * Returns "00:00" before the views exist.
     */
    String getCallTime() {
        return chronometer != null ? chronometer.getText().toString() : "00:00";
    }

    void stop() {
        if (chronometer != null)
            chronometer.stop();
    }

    public void stopReconnectWaiter() {
        callReconnector.stop();
    }

    /**
     * Broadcast receiver armed by initialize and disarmed by stop; isInit keeps at most one
     * registration and one alarm active.
     */
    private class ReconnectWaiter extends BaseHandler {

        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;
        private boolean isInit;
        private Context context;

        public ReconnectWaiter() {
            super(InnerAudioFragment.TAG);
        }

        /**
         * Runs when the alarm fires, 30 s after a drop with no reconnection in between.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            mTextEncrypting.setText("Timeout");
        }

        public void initialize(Context context) {
            if (!isInit) {
                isInit = true;
                this.context = context;
                // Registered with BaseHandler's own filter; the context is stored because stop
                // must unregister through the same one.
                context.registerReceiver(this, getIntentFilter());
                Intent intent = new Intent(InnerAudioFragment.TAG);
                // Request code 0 and flags 0 return an existing matching PendingIntent if there is
                // one, so cancel in stop matches this alarm.
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm fires 30 000 ms
                // from now.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 30), pendingIntent);
            }
        }

        public void stop() {
            // Does nothing unless armed, so calling stop before any drop, or twice, changes
            // nothing.
            if (isInit) {
                isInit = false;
                alarmManager.cancel(pendingIntent);
                context.unregisterReceiver(this);
            }
        }
    }
}
