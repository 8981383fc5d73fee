/*
 * Shows a full-screen prompt for an incoming call that arrives by push, taking the sender,
 * receiver, call type and payload from the launching intent. onCreate disables the keyguard and
 * wakes the screen. Through initializeComponent it loads avatars in the background, registers a
 * remote-disconnect receiver and starts ringing, then starts the missed-call timer last. Accepting
 * cancels that timer and routes to the main screen, the account picker or login, depending on
 * login state and which account is current. Declining calls missedNow and tells the engine the
 * call is broken. onDestroy unregisters the receiver, stops sound and timer, and drops the pending
 * call future unless the call was accepted.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;

import fm.android.conference.webrtc.MissedTimeControl;
import fm.android.conference.webrtc.SoundsPlayer;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.listners.SingleEventListner;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.Account;
import im.sum.store.AccountManager;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;
import im.sum.viewer.account.manager.AccountManagerActivity;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.login.LoginActivity;

import java.util.TimerTask;

public class PushCallActivity extends BaseActivity {

	public static final String TAG = PushCallActivity.class.getSimpleName();
	private ImageView mSenderAvatar;
	private ImageView mReceiverAvatar;
	private TextView mSenderLogin;
	private TextView mReceiverOwnerLogin;
	private ImageView mIvCall;
	private BaseHandler remoteDisconnect;
	private String senderLogin;
	private String receiverLogin;
	private ChannelType type;
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Taken from the OPENED_FROM_BACKGROUND extra; when true, declining sends the user to the home
	 * screen.
	 */
	private boolean isFromBackground;

	private Account account;
	private Contact contact;
	/**
	 * True exactly when the intent carried a PAYLOAD extra.
	 */
	private boolean isFastStrategy;
	/**
	 * Set only by the accept button; onDestroy keeps the call future only when this is true.
	 */
	private boolean isAccepted;
	private AutoLogin autoLogin;
	private Payload payload;

	private SoundsPlayer soundPaler;
	private SUMApplication app = SUMApplication.app();
	private MissedTimeControl missedTimeControl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CallGCMHandler", "PushCallActivity " + getIntent().getExtras());
		// Cleared while the prompt is up; onDestroy sets it back to true.
		app.setInterrupt(false);
		setContentView(R.layout.sl_push_call_screen);
		Intent intent = getIntent();
		// This task is the timeout path: it sends the missed signal and closes the screen. It is
		// started last in onCreate, cancelled on accept and in onDestroy, and run at once when an
		// accepted call is refused.
		missedTimeControl = new MissedTimeControl(new MissedTimerTask());
		KeyguardManager keyguardManager =
				(KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		keyguardLock =
				keyguardManager.newKeyguardLock(Utils.class.getSimpleName());
		// Lets the prompt show over the lock screen; onStop re-enables the keyguard.
		keyguardLock.disableKeyguard();

		autoLogin = AutoLogin.getInstance();
		senderLogin = intent.getStringExtra("USER_LOGIN");
		receiverLogin = intent.getStringExtra("RECEIVER_LOGIN");

		// Must be a ChannelType; it is used for the missed signal and for the break notification
		// on decline.
		type = (ChannelType) intent.getSerializableExtra("CALL_TYPE");
		isFromBackground = intent.getBooleanExtra("OPENED_FROM_BACKGROUND", false);

		account = app.getAccountManager().getCurrentAccount();
		contact = account.getContact(senderLogin);
		// Assigned before initializeComponent, whose background task dereferences payload.
		payload = intent.getParcelableExtra("PAYLOAD");
		isFastStrategy = payload != null;
		mSenderLogin = (TextView) findViewById(R.id.tv_contact_login);
		mSenderAvatar = (ImageView) findViewById(R.id.iv_contact_avatar);
		mReceiverAvatar = (ImageView) findViewById(R.id.iv_receiver_avatar);
		mReceiverOwnerLogin = (TextView) findViewById(R.id.tv_reciever_login);
		mIvCall = (ImageView) findViewById(R.id.iv_call);
		soundPaler  = SoundsPlayer.getInstance();
		initializeComponent();
		Utils.wakeUpScreen(this);
		Drawable transitions[] = {
				getResources().getDrawable(R.drawable.ic_call_01),
				getResources().getDrawable(R.drawable.ic_call_02),
				getResources().getDrawable(R.drawable.ic_call_03)};
		TransitionDrawable callDrawableAnimation  = new TransitionDrawable(transitions);

		mIvCall.setImageDrawable(callDrawableAnimation );
		// A TransitionDrawable cross-fades from its first layer to its second, here over 500 ms.
		callDrawableAnimation.startTransition(500);
		// Started after all views and sound are set up, so the timeout counts from a fully built
		// screen.
		missedTimeControl.start();
	}



	/**
	 * Reads avatars from storage off the main thread and applies them in onPostExecute on the main
	 * thread. For a group call the sender side shows the group icon and the room name; the title
	 * stays unset if the account has no such group. It also registers the disconnect receiver and
	 * starts the ringing with 60000 as its duration argument.
	 */
	private void initializeComponent() {
		new AsyncTask<Void, Void, Void>() {

			public GroupData groupData;
			public Drawable receiverAvatar;
			public Drawable senderAvatar;

			@Override
			protected Void doInBackground(Void... voids) {
				if (payload.isGroup()) {
					senderAvatar  = Resources.Avatar.GROUP;
					receiverAvatar  = Utils.getAvatarFromStorage(payload.getReciever());
					groupData = account.getGroup(payload.getRoomid());
				} else {
					senderAvatar  = Utils.getAvatarFromStorage(payload.getSender());
					receiverAvatar  = Utils.getAvatarFromStorage(payload.getReciever());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				if(payload.isGroup()) {
					if(groupData != null) {
						mSenderLogin.setText(groupData.getRoomName());
					}
				} else {
					mSenderLogin.setText(payload.getSender());
				}
				mReceiverAvatar.setImageDrawable(receiverAvatar);
				mReceiverOwnerLogin.setText(payload.getReciever());
				mSenderAvatar.setImageDrawable(senderAvatar);
			}

		}.execute();

		// Any broadcast matching this handler's filter closes the prompt, which in turn runs the
		// cleanup in onDestroy.
		remoteDisconnect = new BaseHandler(CallIncomingActivity.class.toString()) {

			@Override
			public void onReceive(Context context, Intent intent) {
				PushCallActivity.this.finish();
			}
		};
		// Unregistered in onDestroy, whose null check covers a destroy before this point.
		registerReceiver(remoteDisconnect, remoteDisconnect.getIntentFilter());
		soundPaler.playSound(this, 60000);

	}


	/**
	 * Finishes the prompt first, then decides where to go. If the receiver is not signed in and
	 * the account list already holds three or more entries, answering is refused. Otherwise the
	 * call future is activated, the push is flagged as clicked, and the user is routed by login
	 * state.
	 */
	public void onClickAcceptButton(View v) {
		isAccepted = true;
		soundPaler.stopSound();
		Log.d(TAG,"isLogged " + SUMApplication.app().isLogged() + "sender " + receiverLogin);
		finish();
		Account receiverAccount = SUMApplication.app().getAccountManager().getAccount(receiverLogin);
		// Example: receiverLogin "b" with no account for "b" and a list size of 3 takes the
		// refusal path; with size 2 it would go on to the routing below.
		if (receiverAccount == null && SUMApplication.app().getAccountManager().getCurrentAccountsListSize() >= 3) {
			missedTimeControl.missedNow();
			app.removeFuture(CallFutureTask.TAG);
			fullMultiAccounting();
		} else {
			missedTimeControl.cancel();
			app.activateFuture(CallFutureTask.TAG);
			app.setPushClicked(true);
			if (SUMApplication.app().isLogged()) {
				Account account = SUMApplication.app().getAccountManager().getAccount(receiverLogin);
				// If the receiver's account is current, the main screen handles the call.
				// Otherwise empty accounts are dropped, and the user goes to the account picker if
				// any account remains, or to login if none does, carrying the receiver and sender
				// in a PushCallArg.
				if (account != null && account.isCurrent()) {
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getApplication().startActivity(intent);
				} else {
					AccountManager accountManager = app.getAccountManager();
					accountManager.removeEmpty();
					Class c = accountManager.size() > 0 ?
							AccountManagerActivity.class : LoginActivity.class;
					Intent intent = new Intent(getApplicationContext(), c);
					intent.putExtra(PushCallArg.ARGUMENT, PushCallArg.newBuilder()
							.withReceiver(receiverLogin)
							.withSender(senderLogin)
							.build());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getApplication().startActivity(intent);
				}
			} else {
				// When no one is logged in, login is opened with the same receiver and sender
				// argument.
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(PushCallArg.ARGUMENT, PushCallArg.newBuilder()
						.withReceiver(receiverLogin)
						.withSender(senderLogin)
						.build());
				getApplication().startActivity(intent);
			}
		}
	}

	/**
	 * Opens the main screen with the push flag cleared and registers a one-shot ENTERING listener.
	 * When that event carries an Activity, the listener shows an OK dialog explaining that the
	 * call can't be answered.
	 */
	private void fullMultiAccounting() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.setPushClicked(false);

		EventController.getInstance().registrateListner(EventType.ENTERING, new SingleEventListner() {
			@Override
			public void onEvent(Optional<?> event) {
				if(event.isPresent()) {
					Activity activity = (Activity) event.get();
					OkDialog dialog = new OkDialog(activity, "Can't answer!", "You login in three accounts");
					dialog.show();
				}
			}
		});

		startActivity(intent);
	}

	/**
	 * Stops ringing, sends the missed signal through missedNow, notifies the engine of the break,
	 * drops empty accounts and the call future, then closes.
	 */
	public void onClickDeclineButton(View v) {
        soundPaler.stopSound();
		missedTimeControl.missedNow();
		WebRTCEngine.notifyCommunicationBreak(senderLogin, type);
		AccountManager accountManager = app.getAccountManager();
		accountManager.removeEmpty();
		app.removeFuture(CallFutureTask.TAG);
		finish();
		// A prompt opened from the background returns to the home screen instead of the activity
		// beneath it.
		if (isFromBackground) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}

	@Override
	protected void onDestroy() {
		// An accepted call keeps the future that onClickAcceptButton activated; any other exit
		// removes it.
		if(!isAccepted){
			app.removeFuture(CallFutureTask.TAG);
		}
		app.setInterrupt(true);
		if (remoteDisconnect != null) {
			unregisterReceiver(remoteDisconnect);
		}
		soundPaler.stopSound();
		missedTimeControl.cancel();
		super.onDestroy();
	}

	/**
	 * Timeout action. It sends a MISSED signal to the sender over the current account's messages
	 * client, logs a successful reply and closes the prompt.
	 */
	final class MissedTimerTask extends TimerTask {

		@Override
		public void run() {
			SendDataRequest missedSignal = SendDataRequest.genericSignal(senderLogin, type.MISSED);
			missedSignal.setCallBack(new AbstractInvoker() {
				@Override
				public void onSuccess(AbstractJMessage response) {
					Log.d("MissedCall", "onSuccess: " + response);
				}
			});
			missedSignal.execute(account.getConnections().getMessagesClient());
			finish();
		}
	}

}
