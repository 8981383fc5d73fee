/*
 * Shows an incoming audio call: it rings, shows who is calling whom, and lets the user accept or
 * decline. onCreateView routes audio to the earpiece, reads the call payload from the arguments,
 * binds the views, unlocks the keyguard and fills avatars and names from the payload, the local
 * accounts and, when allowed, the phone contacts. Ringing starts in onStart and stops on accept,
 * decline or destroy. Both buttons first call the hosting AudioCallActivity, then an optional
 * AcceptListener. onDestroy locks the keyguard again.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.event.EventController;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;

public class IncomingCallFragment extends Fragment {

    public final static String TAG = IncomingCallFragment.class.getCanonicalName();

    @BindView(R.id.sender_avatar) ImageView mSenderAvatar;
    @BindView(R.id.receiver_avatar) ImageView mReceiverAvatar;
    @BindView(R.id.iv_call) ImageView mIvCall;
    @BindView(R.id.tv_receiver_owner_login) TextView mReceiverOwnerLogin;
    @BindView(R.id.tv_sender_login) TextView mSenderLogin;
    @BindView(R.id.btn_accept) Button mAcceptButton;
    @BindView(R.id.btn_decline) Button mDeclineButton;

    private Unbinder unbinder;
    private SoundsPlayer soundPaler;
    private Account account;
    private AcceptListener acceptListener;
    private ScreenLocker screenLocker;

    private Drawable senderAvatar;
    private Drawable receiverAvatar;
    private Payload payload;

    private AudioStreamManager audioStreamManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        audioStreamManager = AudioStreamManager.getInstance();
        audioStreamManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
        audioStreamManager.setSpeaker(true);

        screenLocker = new ScreenLocker(getActivity());
        // Arguments must hold a CallArgument under CallArgument.TAG; checkNotNull throws
        // NullPointerException when its payload is missing, stopping creation before any view is
        // built.
        payload = ((CallArgument) getArguments().getParcelable(CallArgument.TAG)).payload;
        payload = Preconditions.checkNotNull(payload);

        View view = inflater.inflate(R.layout.fragment_incoming_call, null);
        // Binding must come before init, which writes into mIvCall and the text views.
        unbinder = ButterKnife.bind(this, view);
        init(view);
        EventController.getInstance().post(2);
        return view;
    }

    /**
     * The activity accepts first, then ringing stops, push bookkeeping runs, the event is posted
     * and the listener is told. The cast requires the host to be an AudioCallActivity.
     */
    @OnClick(R.id.btn_accept)
    void acceptCall() {
        ((AudioCallActivity) getActivity()).acceptCall();
        stopSound();
        accept();

        EventController.getInstance().post(1);
        if (acceptListener != null)
            acceptListener.accept();
    }

    @OnClick(R.id.btn_decline)
    void declineCall() {
        ((AudioCallActivity) getActivity()).declineCall();
        stopSound();
        if (acceptListener != null)
            acceptListener.decline();
    }

    @Override
    public void onStart() {
        super.onStart();
        // soundPaler is assigned in init during onCreateView, which the lifecycle runs before
        // onStart; every return to the started state plays the sound again.
        soundPaler.playSound(SUMApplication.app(), 60000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bindings; the unbinder throws if this runs a second time.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSound();
        // Locks the keyguard again after the unlock done in init.
        screenLocker.keyguardLock();
        EventController.getInstance().post(1);
    }

    private void stopSound() {
        soundPaler.stopSound();
    }

    private void init(View v) {
        account = SUMApplication.app().getAccountManager().getCurrentAccount();
        soundPaler = SoundsPlayer.getInstance();
        // Unlocks the keyguard before the screen is woken, so the call shows over the lock screen.
        screenLocker.keyguardUnlock();
        initializeComponent();
        Utils.wakeUpScreen(getActivity());
        Drawable[] layers = new Drawable[] { v.getResources().getDrawable(R.drawable.ic_call_anim_1),
                v.getResources().getDrawable(R.drawable.ic_call_anim_2), v.getResources().getDrawable(R.drawable.ic_call_anim_3) };;
        TransitionDrawable transition = new TransitionDrawable(layers);;
        mIvCall.setImageDrawable(transition);
        // The call icon fades between the drawable layers over 1000 ms, started once here.
        transition.startTransition(1000);
    }

    private void initializeComponent() {

        String opponentLogin;
        String receiverLogin;

        // Group calls show the group icon; the caller name stays null when the group is unknown
        // locally, and the receiver is shown by the local account's nick or, failing that, the raw
        // id.
        if (payload.isGroup()) {
            senderAvatar = Resources.Avatar.GROUP;
            receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());
            GroupData groupData = account.getGroup(payload.getRoomid());
            if (groupData != null) {
                opponentLogin = groupData.getRoomName();
            } else {
                opponentLogin = null;
            }

            Account acc = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
            if (acc != null) {
                receiverLogin = acc.getRealNick();
            } else {
                receiverLogin = payload.getReciever();
            }
        } else {
            // One-to-one call: the SIP client is told who the opponent is.
            account.getConnections().getSipClient().setCurrentCallOpponent(payload.getSender());
            senderAvatar = Utils.getAvatarFromStorage(payload.getSender());
            receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());
            Account acc = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
            if (acc != null) {
                receiverLogin = acc.getRealNick();
                Contact contact = acc.getContact(payload.getSender());
                if (contact != null) {
                    // First non-null wins: the stored avatar, then the contact's avatar, then
                    // SMALL_WHITE; with no stored file but a contact avatar, the contact avatar is
                    // shown.
                    senderAvatar = Optional.fromNullable(senderAvatar)
                            .or(Optional.fromNullable(contact.getAvatar()))
                            .or(Resources.Avatar.SMALL_WHITE);
                    opponentLogin = contact.getDisplayName();
                } else {
                    opponentLogin = payload.getSender();
                }
            } else {
                opponentLogin = payload.getSender();
                receiverLogin = payload.getReciever();
            }
        }

        mSenderAvatar.setImageDrawable(senderAvatar);
        // Falls back to the current account's avatar when storage has none for the receiver.
        mReceiverAvatar.setImageDrawable(Optional.fromNullable(receiverAvatar).or(account.getAvatar()));

        // A device contact matching the sender's number overrides any name chosen above, group
        // room names included.
        if (SumContract.isAccessContacts()) {
            String displayName = SyncUtils.getContactDisplayNameByNumber(payload.getSender());
            if (displayName != null) {
                opponentLogin = displayName;
            }
        }

        mSenderLogin.setText(opponentLogin);
        mReceiverOwnerLogin.setText(receiverLogin);
    }

    /**
     * The listener may stay unset; both callbacks are skipped when it is null.
     */
    public void setAcceptListener(AcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    public interface AcceptListener {
        void accept();
        void decline();
    }

    private void accept() {
        // Only pushed calls (isNotPushed false) run the CallFutureTask bookkeeping on the
        // application.
        if (!payload.isNotPushed()) {
            SUMApplication.app().activateFuture(CallFutureTask.TAG);
            SUMApplication.app().setPushClicked(true);
            SUMApplication.app().makeFuture(CallFutureTask.TAG);
        }
        stopSound();
    }
}
