/*
 * Runs an audio call screen for outgoing, incoming, pushed and SIP calls. Static factories pack
 * call details into intent extras. onCreate turns the intent into a CallArgument and CallItem,
 * registers broadcast receivers and an event-bus listener, picks the first fragment and hands the
 * call to an AudioCallPresenter. Engine callbacks arrive through AudioCallListener, and user
 * actions arrive through the click listeners and the IncomingCallFragment accept and decline
 * hooks. Ending the call goes through disconnectAndExit, which is guarded to run once. The inner
 * helpers share the activity's callItem, account and flags, and onDestroy undoes the registrations
 * and the screen, audio and busy state taken in onCreate.
 */
package fm.android.conference.webrtc;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.google.common.eventbus.Subscribe;

import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.event.EventController;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.p2p.CallItem;
import im.sum.p2p.controllers.P2PController;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.CallListener;
import im.sum.permissions.PermissionHelper;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.Log;
import im.sum.viewer.calls.BackgroundCallFinishActivity;

import java.util.TimerTask;

import org.webrtc.VideoTrack;

/**
 * Activity which represents the screen of audio call
 */
public class AudioCallActivity extends BaseActivity implements IncomingCallFragment.AcceptListener {
    public static final String TAG = AudioCallActivity.class.getSimpleName();

    private AudioStreamManager audioManager;
    private Account account;
    private CallArgument callArgument;
    private PhoneCallStateReceiver phoneStateReceiver;
    private RemoteByeListener remoteByeListener;
    private ScreenLocker screenLocker;
    private AudioCallPresenter engineComponents;
    private CallItem callItem;
    private MissedFinishReceiver missedCallReceiver;
    /**
     * Set by accept, acceptCall and AudioCallListener.onReady, and cleared by decline and
     * declineCall. MissedTimeListener reads it so an answered call is not reported as missed.
     */
    private boolean isCallAccepted;
    private MissedTimeControl missedTimeControl;
    private MissedTimeListener missedTimeListener;
    private AudioCallListener audioCallListener;
    /**
     * Starts true in onCreate and turns false on the first missed-call report, so each activity
     * instance shows at most one missed notification.
     */
    private boolean isAcceptNotification = true;
    /**
     * Guards disconnectAndExit so that its second and later calls return at once.
     */
    private boolean isExitStarted;


    /**
     * Builds the intent for an outgoing SIP call to a phone number, which is put as both
     * USER_LOGIN and RECEIVER_LOGIN. With MyCall set true, initiateCallParams adds the outgoing
     * screen and routes audio to the earpiece with the speaker off.
     */
    public static Intent getSipOutIntent(String phoneNumber, final Class sourceClass) {

        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);

        // The intent is built against the application context, and NEW_TASK is what lets it be
        // started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", phoneNumber);
        // The background state is captured when the intent is built, not when the activity starts.
        intent.putExtra("OPENED_FROM_BACKGROUND",
                ApplicationCycle.get().isBackground());

        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sourceClass.toString());
        intent.putExtra("SIP_CALL", true);
        intent.putExtra("MyCall", true);
        intent.putExtra("RECEIVER_LOGIN", phoneNumber);
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("PUSH_CALL", false);
        return intent;
    }

    /**
     * Builds the intent for an incoming SIP call, taking the caller from the payload's sender.
     * MyCall is false, so no outgoing screen is added, and CALL_TYPE, PUSH_CALL and RECEIVER_LOGIN
     * are not put here.
     */
    public static Intent getSipInIntent(final Payload payload,
                                        final Class sourceClass) {

        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PAYLOAD", payload);

        intent.putExtra("USER_LOGIN", payload.getSender());
        intent.putExtra("OPENED_FROM_BACKGROUND",
                ApplicationCycle.get().isBackground());

        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sourceClass.toString());

        intent.putExtra("SIP_CALL", true);
        intent.putExtra("MyCall", false);

        return intent;
    }

    /**
     * Create intent for starting AudioCallActivity from this program
     *
     * @param contactsLogin login of recipient
     * @param sourceClass   Class creating intent
     * @return intent for starting AudioCallActivity from this program
     */
    public static Intent getOutIntent(String contactsLogin, Class<?> sourceClass) {
        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MyCall true makes initiateCallParams add the outgoing-call fragment and switch audio to
        // the earpiece without the speaker.
        intent.putExtra("MyCall", true);
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sourceClass.toString());
        intent.putExtra("USER_LOGIN", contactsLogin);
        intent.putExtra("RECEIVER_LOGIN", contactsLogin);
        intent.putExtra("SIP_CALL", false);
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("PUSH_CALL", false);
        return intent;
    }

    /**
     * Builds the intent for an incoming call delivered by push. Sender and receiver come from the
     * payload, PUSH_CALL is true, and remove_account_after_call carries isNewAccount.
     * GROUP_ROOM_ID is added only when the payload has a room id, so a one-to-one push carries no
     * room extra.
     */
    public static Intent getInPushedIntent(Payload payload, final Class<?> sourceClass, boolean isNewAccount) {
        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", payload.getSender());
        intent.putExtra("USER_LOGIN", payload.getSender());
        intent.putExtra("RECEIVER_LOGIN", payload.getReciever());
        intent.putExtra("PAYLOAD", payload);
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("PUSH_CALL", true);
        intent.putExtra("MyCall", false);
        intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sourceClass.toString());
        intent.putExtra("remove_account_after_call", isNewAccount);

        if (payload.getRoomid() != null) {
            intent.putExtra("GROUP_ROOM_ID", payload.getRoomid());
        }
        return intent;
    }

    public static Intent getInPushedAcceptedIntent(Payload payload, final Class<?> sourceClass, boolean isNewAccount) {
        // Uses the same extras as getInPushedIntent and adds accept_call_now set to true.
        Intent intent = getInPushedIntent(payload, sourceClass, isNewAccount);
        intent.putExtra("accept_call_now", true);
        return intent;
    }

    /**
     * Get intent for starting AudioCallActivity
     *
     * @param msg         message whose receiver is the called login
     * @param opponent    login of companion
     * @param payload     payload of the incoming call
     * @param sourceClass Class creating intent
     * @return intent for starting AudioCallActivity
     */
    public static Intent getInIntent(final MessageData msg, String opponent, Payload payload,
                                     final Class<?> sourceClass) {

        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.putExtra("PAYLOAD", payload);
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sourceClass.toString());
        // The called login comes from the message's receiver, while USER_LOGIN is the opponent.
        // MyCall is never put, so initiateCallParams reads its default false and adds no outgoing
        // screen.
        intent.putExtra("RECEIVER_LOGIN", msg.getReceiver());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", opponent);
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("OPENED_FROM_BACKGROUND",
                ApplicationCycle.get().isBackground());
        return intent;
    }

    /**
     * Hang-up button handler. It passes true so the call item records that this side ended the
     * call.
     */
    public final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disconnectAndExit(true);
        }
    };

    public final View.OnClickListener missedCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                // missedNow runs before disconnectAndExit, so it sees the call item before that
                // item is marked as locally cancelled.
                missedTimeControl.missedNow();
                disconnectAndExit(true);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registers this screen as the running activity with the notifications controller.
        // onDestroy hands that role back to MainActivity.
        NotificationsController.getInstance().updateActivityAppRunning(AudioCallActivity.class);
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_call);
        isAcceptNotification = true;

        // The account fetched here is used by every inner helper. The in-call flag set on it and
        // the app-wide busy flag are both reset in onDestroy.
        account = SUMApplication.app().getAccountManager().getCurrentAccount();
        account.getCallsController().setInCall(true);

        SUMApplication.app().setBusy(true);
        SUMApplication.app().initializeWebRTC();

        // Wakes the screen and lifts the screen lock and keyguard for the call. onDestroy locks
        // the keyguard again and cancels the unlock.
        screenLocker = new ScreenLocker(this);
        Utils.wakeUpScreen(this);
        screenLocker.screenUnlock();
        screenLocker.keyguardUnlock();

        missedCallReceiver = new MissedFinishReceiver();
        missedCallReceiver.register();

        remoteByeListener = new RemoteByeListener(this);
        remoteByeListener.register();

        // MissedTimerTask is handed to the control, which decides when it runs. The control must
        // exist before MissedTimeListener, which starts, cancels and fires it.
        missedTimeControl = new MissedTimeControl(new MissedTimerTask());

        // The call argument and item are read from the intent before the missed-time listener and
        // the presenter are built. The listener keeps the item, and the presenter keeps the
        // argument.
        callArgument = CallArgument.fromIntent(getIntent());
        callItem = callArgument.getCallItem();

        missedTimeListener = new MissedTimeListener(missedTimeControl, account, callItem);
        missedTimeListener.register();

        // With contacts access, the display name is looked up from the address book by the
        // opponent's number.
        if (SumContract.isAccessContacts())
            callItem.setDisplayName(SyncUtils.getContactDisplayNameByNumber(callItem.getOpponent()));

        getCurrentAccount().getCallsController().addItemCall(callItem);
        audioCallListener = new AudioCallListener(this);
        engineComponents = new AudioCallPresenter(account, callArgument, audioCallListener);

        Log.d(TAG, "at AudioCallActivity constructor, callArgument=[" + callArgument
                + "]");

        // Must run before initiateCallParams, which calls setAudioDevice on audioManager for
        // outgoing calls.
        initAudioManager();

        initiateCallParams();

        // There are three entry paths. A payload without acceptNow shows the incoming screen and
        // starts the missed check. acceptNow goes straight to the call screen and turns on
        // presenter execution. An outgoing call already got its fragment in initiateCallParams.
        if (callArgument.hasPayload() && !callArgument.acceptNow) {
            addIncomingCallFragment(callArgument);

            // This works only because addIncomingCallFragment executes its transaction at once,
            // which makes the fragment findable by tag here.
            getIncomingCallFragment().setAcceptListener(this);

            checkMissed();
        }

        if (callArgument.acceptNow) {
            addAudioCallFragment(callArgument);
            engineComponents.setExecution(true);
        }

        // The engine is initialised only after the first fragment is chosen and, for accept-now
        // calls, after setExecution. The microphone permission is then requested with request code
        // 1008.
        engineComponents.initialize();
        PermissionHelper.getPermission(this, Manifest.permission.RECORD_AUDIO, 1008);
    }

    @Override
    public void accept() {
        Log.d("ACCEPTEDCALL", "ACCEPTED 1");
        isCallAccepted = true;

        replaceAudioTransactionFragment(callArgument);

        engineComponents.accept();
    }

    @Override
    public void decline() {
        isCallAccepted = false;
        disconnectAndExit(true);
    }

    public void disconnectAndExit(boolean isLocal) {
        // Ends the call only once, since later calls, including the one from onDestroy, return at
        // the guard. isLocal is stored on the call item and passed to the presenter along with the
        // call time. The time is read from the AudioCallFragment before stop() is called, so the
        // duration is kept. If no AudioCallFragment exists, callTime stays null.
        Log.d("MYMISSED", "disconnectAndExit");
        Log.d(TAG, "== disconnectAndExit ==");
        if (isExitStarted) {
            return;
        }
        isExitStarted = true;
        callItem.setiCanceledCall(isLocal);
        String callTime = null;
        // Stops any ringing sound. The P2P controller may be null here, hence the check.
        P2PController controller = account.getP2PController();
        if (controller != null)
            controller.stopSound();
        if (getAudioTransactionFragment() != null) {
            callTime = getAudioTransactionFragment().getCallTime();
            callItem.setCallTime(callTime);
        }
        if (engineComponents != null) {
            engineComponents.disconnectAndExit(isLocal, callTime);
        }

        if (getAudioTransactionFragment() != null) getAudioTransactionFragment().stop();

        // For a pushed call while no session is logged in, the activity finishes and a separate
        // finish screen is started from the application. Otherwise, a call opened from the
        // background returns to the launcher, billing is refreshed with a delay, and the activity
        // finishes.
        if (callArgument.isPushedCall() && !SUMApplication.app().isLogged()) {
            finish();
            SUMApplication.app().startActivity(
                    BackgroundCallFinishActivity.getIntent(AudioCallActivity.this));
        } else {
            if (callArgument.isFromBackground()) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            account.getBillingManager().refreshBillingWithDelay();
            // Skips a second finish when this runs from onDestroy, or after MissedTimerTask or
            // MissedFinishReceiver already called finish.
            if (!isFinishing()) {
                finish();
            }
        }
    }

    private void initAudioManager() {
        // AudioStreamManager is obtained as a shared instance. init here pairs with close in
        // onDestroy.
        audioManager = AudioStreamManager.getInstance();
        if (audioManager != null) {
            audioManager.init();
        }
    }

    private void initiateCallParams() {
        // Registers the phone-state receiver and, for outgoing calls, sets earpiece audio and adds
        // the outgoing screen. The contact lookup only logs its result.
        Log.d(TAG, "initiateCallParams");
        phoneStateReceiver = new PhoneCallStateReceiver();
        phoneStateReceiver.register();
        account = SUMApplication.app().getAccountManager().getCurrentAccount();
        if (getIntent().hasExtra("USER_LOGIN")) {
            String login = getIntent().getStringExtra("USER_LOGIN");

            Contact contact = account.getContact(login);
            Log.d(TAG, "contact (intent): " + contact);
        }

        if (getIntent().getBooleanExtra("MyCall", false)) {

            audioManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
            audioManager.setSpeaker(false);
            addOutFragment(callArgument);
        }
        // Removing MyCall after reading it means any later read of this extra from the intent gets
        // the default false.
        getIntent().removeExtra("MyCall");
    }

    private void checkMissed() {
        // Asks the one-to-one controller about the sender, or the group controller about the room
        // when the argument has a group. In both cases the channel type is audio.
        if (callArgument != null) {
            Log.d(TAG, "checkMissed");
            if (!callArgument.hasGroup()) {
                Log.d(TAG, "checkMissed " + callArgument);
                account.getP2PController().checkMissed(callArgument.sender, ChannelType.AUDIO_CALL);
            } else
                account.getGroupP2PController().checkMissed(callArgument.roomID, ChannelType.AUDIO_CALL);
        }
    }

    public void addIncomingCallFragment(CallArgument argument) {
        // Adds the incoming screen only if none exists yet. executePendingTransactions makes the
        // fragment findable by tag as soon as this returns, and onCreate relies on that to set the
        // accept listener.
        if (getIncomingCallFragment() == null) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();

                Bundle bundle = new Bundle();
                bundle.putParcelable(CallArgument.TAG, argument);

                IncomingCallFragment fragment = new IncomingCallFragment();
                fragment.setArguments(bundle);

                ft.add(R.id.container, fragment, IncomingCallFragment.TAG);
                ft.commit();
                fm.executePendingTransactions();
                Log.d(TAG, "addIncomingCallFragment");
            }
        }
    }

    public void addOutFragment(CallArgument argument) {
        // Adds the outgoing screen without checking for an existing one, and the commit runs
        // asynchronously. replaceAudioTransactionFragment later swaps this screen out.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putParcelable(CallArgument.TAG, argument);

            OutgoingCallFragment fragment = new OutgoingCallFragment();
            fragment.setArguments(bundle);

            ft.add(R.id.container, fragment, OutgoingCallFragment.TAG);
            ft.commit();
        }
    }

    public void addAudioCallFragment(CallArgument argument) {
        // Used for calls accepted before the activity opened. The commit is asynchronous, so
        // getAudioTransactionFragment can return null until the transaction runs.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putParcelable(CallArgument.TAG, argument);

            AudioCallFragment fragment = new AudioCallFragment();
            fragment.setArguments(bundle);

            ft.add(R.id.container, fragment, AudioCallFragment.TAG);
            ft.commit();
        }
    }

    public void replaceAudioTransactionFragment(CallArgument argument) {
        // Replaces whatever fills the container with a new AudioCallFragment, but only when no
        // call screen exists and the activity is not finishing. commitAllowingStateLoss lets this
        // run from engine callbacks after state was saved. executePendingTransactions lets
        // acceptCall and onReady fetch the fragment right after.
        if (getAudioTransactionFragment() == null) {
            FragmentManager fm = getFragmentManager();
            if (fm == null || isFinishing()) {
                return;
            }
            FragmentTransaction ft = fm.beginTransaction();

            AudioCallFragment fragment = new AudioCallFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CallArgument.TAG, argument);

            fragment.setArguments(bundle);

            ft.replace(R.id.container, fragment, AudioCallFragment.TAG);
            ft.commitAllowingStateLoss();

            fm.executePendingTransactions();
        }
    }

    public IncomingCallFragment getIncomingCallFragment() {
        // Returns null when no incoming fragment is attached or its add is still pending.
        return (IncomingCallFragment) getFragmentManager().findFragmentByTag(IncomingCallFragment.TAG);
    }

    public AudioCallFragment getAudioTransactionFragment() {
        // Returns null when no call screen is attached or its add is still pending. Callers check
        // for null before each use.
        return (AudioCallFragment) getFragmentManager().findFragmentByTag(AudioCallFragment.TAG);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate. Receivers and the event listener are unregistered before the busy
        // state, pending call future, screen locks and audio are released and the busy tone plays.
        // The final disconnectAndExit does nothing if the call already ended; otherwise it ends
        // the call as a local hang-up.
        super.onDestroy();

        NotificationsController.getInstance().updateActivityAppRunning(MainActivity.class);
        account.getCallsController().setInCall(false);
        Log.d(TAG, "onDestroy");
        Log.d("MissedFinishReceiver", "onDestroy");
        unregisterReceivers();
        SUMApplication.app().setBusy(false);
        SUMApplication.app().removeFuture(CallFutureTask.TAG);
        SoundsPlayer.getInstance().playSound(R.raw.busy);
        screenLocker.keyguardLock();
        screenLocker.cancelScreenUnlock();
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        if (audioCallListener != null) {
            audioCallListener.onDestroyActivity();
        }

        Log.d("PinConfiguration", "AudioCallActivity disconnectAndExit 275");
        disconnectAndExit(true);
    }

    private void unregisterReceivers() {
        // Each helper keeps its own registered flag, so a second unregister does nothing.
        if (missedCallReceiver != null) {
            missedCallReceiver.unregister();
        }
        if (remoteByeListener != null) {
            remoteByeListener.unregister();
        }
        if (phoneStateReceiver != null) {
            phoneStateReceiver.unregister();
        }
        if (missedTimeListener != null) {
            missedTimeListener.unregister();
        }
    }

    public void declineCall() {
        // Only clears the flag. Unlike decline, it does not end the call.
        isCallAccepted = false;
    }

    public void acceptCall() {
        // Repeats AudioCallListener.onStartConversationX and also marks the call accepted. Unlike
        // accept, it does not call the presenter.
        isCallAccepted = true;
        Log.d(TAG, "AcceptCall");
        if (getAudioTransactionFragment() != null) {
            getAudioTransactionFragment().onStartConversationX();
        } else {
            replaceAudioTransactionFragment(callArgument);
            if (getAudioTransactionFragment() != null) {
                getAudioTransactionFragment().onStartConversationX();
            }
        }
    }

    /**
     * Receives broadcasts indicating that phone call has came
     */
    final class PhoneCallStateReceiver extends PhoneStateHandler {
        /**
         * Prevents double registration. unregisterReceiver throws for a receiver that is not
         * registered.
         */
        private boolean isRegister;

        @Override
        void onStart() {
            Log.d(AudioCallActivity.TAG, "PhoneCallStateReceiver onStart");

            if (engineComponents != null) {
                engineComponents.sendHoldCallMessage();
                engineComponents.onPhoneCallStart();
            }

        }

        @Override
        void onFinish() {
            Log.d(AudioCallActivity.TAG, "PhoneCallStateReceiver onFinish");

            if (engineComponents != null) {
                engineComponents.sendResumeCallMessage();
                engineComponents.onPhoneCallFinish();
            }

        }

        public void register() {
            if (!isRegister) {
                isRegister = true;
                registerReceiver(this, new IntentFilter("fm.android.conference.webrtc.CALL_ACTION"));
            }
        }

        public void unregister() {
            if (isRegister) {
                isRegister = false;
                unregisterReceiver(this);
            }
        }
    }

    /**
     * On the missed broadcast, marks the call item inactive, refreshes the calls list and finishes
     * the activity. Teardown then runs through onDestroy.
     */
    final class MissedFinishReceiver extends BroadcastReceiver {
        private boolean isRegister;

        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d(TAG, "MissedFinishReceiver");

            Log.d("MissedAlgorithm", "onReceive");
            if (callItem != null) {
                callItem.setState(false);
                account.getCallsController().notifyAdapter();
            }
            finish();
        }

        public void register() {
            Log.d("MissedAlgorithm", "register");
            if (!isRegister) {
                isRegister = true;
                IntentFilter callMissedIntentFilter = new IntentFilter(" im.sum.notifications.gcmhandlers.CallGCMHandler.ACTION_MISSED");
                registerReceiver(this, callMissedIntentFilter);
            }
        }

        public void unregister() {
            Log.d("MissedAlgorithm", "unregister");
            if (isRegister) {
                isRegister = false;
                unregisterReceiver(this);
            }
        }
    }

    /**
     * Receives Integer events from the event bus to drive the missed-call timer and reporting;
     * values other than 1, 2 and 3 are ignored. Case 1 cancels the timer and reports only an
     * incoming call that was neither hung up here nor accepted. Case 2 starts the timer. Case 3
     * fires the control at once and reports without those checks. Each report marks the item
     * inactive, then passes the shared isAcceptNotification gate, so the calls count, the
     * UpdateCalls broadcast and the notification happen once.
     */
    class MissedTimeListener {
        private final MissedTimeControl control;
        private boolean isRegister;
        private Account account;
        private CallItem callItem;

        public MissedTimeListener(MissedTimeControl control, Account account, CallItem callItem) {
            this.control = control;
            this.account = account;
            this.callItem = callItem;
        }

        @Subscribe
        public void onEvent(Integer event) {
            Log.d(TAG, "onEvent");
            Log.d("MYMISSED", "onEvent");
            // The message carries only sender and receiver, set as opponent and own login, for the
            // missed-call notification.
            final MessageData messageData = new MessageData();
            switch (event) {
                case 1 :
                    control.cancel();
                    Log.d("ACCEPTEDCALL", "onEvent 1");
                    if (!callItem.isiCanceledCall() && callItem.isIncoming() && !isCallAccepted) {
                        Log.d(TAG, "MissedTimeListener 1 onEvent " + event);
                        messageData.setSender(callItem.getOpponent());
                        messageData.setReceiver(account.getLogin());
                        if (callItem != null){
                            callItem.setState(false);
                            account.getCallsController().notifyAdapter();
                        }
                        if(isAcceptNotification){
                            isAcceptNotification = false;
                            account.getCallsController().incrementCallsCount();
                            SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
                            NotificationsController.getInstance().showMissedCall(messageData, account);
                        }
                    }
                    break;
                case 2 :
                    control.start();
                    break;
                case 3:
                    control.missedNow();
                    Log.d(TAG, "MissedTimeListener onEvent " + event);
                    messageData.setSender(callItem.getOpponent());
                    messageData.setReceiver(account.getLogin());
                    if (callItem != null){

                        callItem.setState(false);
                        account.getCallsController().notifyAdapter();
                    }
                    if(isAcceptNotification){
                        isAcceptNotification = false;
                        account.getCallsController().incrementCallsCount();
                        SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
                        NotificationsController.getInstance().showMissedCall(messageData, account);
                    }
                    break;
            }
        }

        public void register() {
            if (!isRegister) {
                isRegister = true;
                EventController.getInstance().register(this);
            }
        }

        public void unregister() {
            if (isRegister) {
                isRegister = false;
                EventController.getInstance().unregister(this);
            }
        }
    }

    final class MissedTimerTask extends TimerTask {

        @Override
        public void run() {
            engineComponents.missCall();
            finish();
        }
    }

    final class AudioCallListener extends CallListener {

        public AudioCallListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onBreakCommunication() {
            if (getAudioTransactionFragment() != null) {
                getAudioTransactionFragment().breakCommunication();
            }
        }

        @Override
        public void onLocalStream(VideoTrack localStream) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (audioManager != null) {
                        audioManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
                        audioManager.enableProximitySensor(true);
                    }
                }
            });
        }

        @Override
        public void onDispose(final boolean isLocalDispose) {
            // Engine teardown ends the activity on the UI thread and passes along whether the
            // hang-up was local.
            Log.d(AudioCallActivity.TAG, "onDispose: isLocalDispose=" + isLocalDispose);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.d("PinConfiguration", "AudioCallActivity disconnectAndExit 527");
                    disconnectAndExit(isLocalDispose);
                }
            });
        }

        @Override
        protected void onReady(String contact) {
            Log.d(AudioCallActivity.TAG, "onReady " + contact);
            Log.d("ACCEPTEDCALL", "onReady");
            isCallAccepted = true;
            if (getAudioTransactionFragment() == null) {
                replaceAudioTransactionFragment(callArgument);
            }
            if (getAudioTransactionFragment() != null) {
                getAudioTransactionFragment().onReady(contact);
            }
        }

        /**
         * Shows the call screen, creating it if needed, and starts the conversation there
         */
        @Override
        protected void onStartConversationX() {
            if (getAudioTransactionFragment() != null) {
                getAudioTransactionFragment().onStartConversationX();
            } else {
                replaceAudioTransactionFragment(callArgument);
                if (getAudioTransactionFragment() != null) {
                    getAudioTransactionFragment().onStartConversationX();
                }
                // Logged only on the path where the call screen had to be created first.
                Log.d(AudioCallActivity.TAG, "Delayed starting chronometer");
            }
        }

        public void onDestroyActivity() {
            // Called from onDestroy so the call screen's reconnect waiter stops along with the
            // activity.
            if (getAudioTransactionFragment() != null) {
                getAudioTransactionFragment().stopReconnectWaiter();
            }
        }
    }
}
