/*
 * Overlays the incoming-call prompt on an existing activity's layout instead of opening a separate
 * screen. The constructor rejects a null activity or payload, then shows and raises
 * push_call_view_container and wires the accept and decline buttons. It also disables the
 * keyguard, fills names and avatars, wakes the screen, starts ringing and animates the call icon.
 * Both buttons stop the sound and re-enable the keyguard before handing off to an optional
 * AcceptListener. Accept also activates, flags and makes the call future. visible and gone only
 * toggle the container.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import fm.android.conference.webrtc.SoundsPlayer;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.GroupData;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

public class PushCallViewWrapper {

	/**
	 * The host activity, whose layout must contain every view id looked up in init.
	 */
	private final Activity context;
	private Payload payload;
	private Account account;
	private TextView mSenderLogin;
	private TextView mReceiverOwnerLogin;
	private ImageView mIvCall;
	private Button mAcceptButton;
	private Button mDeclineButton;
	private ImageView mSenderAvatar;
	private ImageView mReceiverAvatar;
	private SoundsPlayer soundPaler;
	private KeyguardManager.KeyguardLock keyguardLock;

	private Drawable receiverAvatar;
	private Drawable senderAvatar;
	private AcceptListener acceptListener;
	private View main;

	public PushCallViewWrapper(Activity context, Payload payload) {
		this.context = Preconditions.checkNotNull(context);
		this.payload = Preconditions.checkNotNull(payload);
		init();
	}

	/**
	 * The current account is read first because initializeComponent looks up groups on it. All
	 * views are found before initializeComponent writes to them.
	 */
	private void init() {
		account = SUMApplication.app().getAccountManager().getCurrentAccount();
		main = context.findViewById(R.id.push_call_view_container);
		main.bringToFront();
		main.setVisibility(View.VISIBLE);
		mAcceptButton = (Button) context.findViewById(R.id.btn_accept);
		mDeclineButton = (Button) context.findViewById(R.id.btn_reject);
		mAcceptButton.setOnClickListener(getAcceptListener());
		mDeclineButton.setOnClickListener(getDeclineListener());
		mSenderLogin = (TextView) context.findViewById(R.id.tv_contact_login);
		mSenderAvatar = (ImageView) context.findViewById(R.id.iv_contact_avatar);
		mReceiverAvatar = (ImageView) context.findViewById(R.id.iv_receiver_avatar);
		mReceiverOwnerLogin = (TextView) context.findViewById(R.id.tv_reciever_login);
		mIvCall = (ImageView) context.findViewById(R.id.iv_call);
		soundPaler  = SoundsPlayer.getInstance();
		KeyguardManager keyguardManager =
				(KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
		keyguardLock =
				keyguardManager.newKeyguardLock(Utils.class.getSimpleName());
		keyguardLock.disableKeyguard();
		initializeComponent();
		Utils.wakeUpScreen(context);
		Drawable transitions[] = {
				context.getResources().getDrawable(R.drawable.ic_call_01),
				context.getResources().getDrawable(R.drawable.ic_call_02),
				context.getResources().getDrawable(R.drawable.ic_call_03)};
		TransitionDrawable callDrawableAnimation  = new TransitionDrawable(transitions);

		mIvCall.setImageDrawable(callDrawableAnimation );
		callDrawableAnimation.startTransition(500);
	}

	private View.OnClickListener getDeclineListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundPaler.stopSound();
				// Paired with the disableKeyguard call in init, so the lock screen returns once
				// the prompt is answered.
				keyguardLock.reenableKeyguard();
				// Without a listener, decline only stops the ringing and restores the lock screen.
				if(acceptListener != null) {
					acceptListener.decline(view);
				}
			}
		};
	}

	/**
	 * Runs on the caller's thread and reads avatars from storage synchronously. For a group call
	 * it shows the group icon and the room name, leaving the title unset when the group is
	 * unknown. It starts ringing with 15000 as its duration argument.
	 */
	private void initializeComponent() {
		if (payload.isGroup()) {
			senderAvatar  = Resources.Avatar.GROUP;
			receiverAvatar  = Utils.getAvatarFromStorage(payload.getReciever());
			GroupData groupData = account.getGroup(payload.getRoomid());
			if (groupData != null) {
				mSenderLogin.setText(groupData.getRoomName());
			}
		} else {
			senderAvatar  = Utils.getAvatarFromStorage(payload.getSender());
			receiverAvatar  = Utils.getAvatarFromStorage(payload.getReciever());
			mSenderLogin.setText(payload.getSender());
		}

		mReceiverAvatar.setImageDrawable(receiverAvatar);
		mReceiverOwnerLogin.setText(payload.getReciever());
		mSenderAvatar.setImageDrawable(senderAvatar);
		soundPaler.playSound(context, 15000);
	}

	public void visible() {
		main.setVisibility(View.VISIBLE);
	}

	public void gone() {
		main.setVisibility(View.GONE);
	}

	/**
	 * Each call returns a new listener. It checks acceptListener at click time, so a listener set
	 * after construction still applies.
	 */
	public View.OnClickListener getAcceptListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundPaler.stopSound();
				keyguardLock.reenableKeyguard();
				accept();
				if(acceptListener != null) {
					acceptListener.accept(view);
				}
			}
		};
	}


	/**
	 * Passing null leaves only the local actions on each button: stop the sound, restore the
	 * keyguard and, on accept, update the call future.
	 */
	public void setAcceptListener(AcceptListener acceptListener) {
		this.acceptListener = acceptListener;
	}

	/**
	 * Activates the call future, marks the push as clicked, then makes the future, in that order.
	 */
	private void accept() {
		SUMApplication.app().activateFuture(CallFutureTask.TAG);
		SUMApplication.app().setPushClicked(true);
		SUMApplication.app().makeFuture(CallFutureTask.TAG);
	}

	/**
	 * Receives the clicked view after the wrapper has already stopped the sound and restored the
	 * keyguard.
	 */
	public interface AcceptListener {
		void accept(View view);
		void decline(View view);
	}

}
