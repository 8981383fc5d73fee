/*
 * Runs a one-to-one video call screen, for both outgoing calls and incoming calls delivered by
 * push. onCreate finds the views, creates the GL renderers and reads the call parameters from the
 * intent. It then posts the activity itself, so run() creates the WebRTCEngine about 100 ms later
 * and either initiates the call or answers the push through the account's P2P controller. Engine
 * callbacks arrive through VideoCallListener, which attaches the streams to renderers, starts the
 * timer and arms a 15-second reconnect timeout. The buttons, decline, the timeout, engine disposal
 * and onDestroy all end in disconnectAndExit, which the exited flag lets run only once.
 */
package fm.android.conference.webrtc;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.internal.$Gson$Preconditions;

import im.sum.chat.BaseActivity;
import im.sum.chat.ImageManager;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.event.NotifyArgument;
import im.sum.notifications.Payload;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.CallListener;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.permissions.PermissionHelper;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.calls.BackgroundCallFinishActivity;
import im.sum.viewer.calls.PushCallViewWrapper;

import java.util.Arrays;
import java.util.ListIterator;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

/**
 * Implements Runnable so the activity itself can be posted as the delayed engine start in
 * onCreate.
 */
public class VideoCall extends BaseActivity implements PushCallViewWrapper.AcceptListener, Runnable {

	public static final String TAG = VideoCall.class.getSimpleName();

	private ToggleButton   mCallButton, mCameraButton, mAudioButton, mVideoButton, mMicrophoneButton;
	private View           mFreezeTime;
	private FrameLayout    mFlVideoMain;
	private Button         mBtnCancelCall;
	private ImageView      mIvAvaOpponentOut, mIvMyAvatarCall;
	private TextView       mTvOpponentNickOut, mTvMyLoginCall;
	private Chronometer    mChronometer;
	private GLSurfaceView  streamView;
	private Contact        contact;
	private RendererCommon.ScalingType scalingType;

	private PushCallViewWrapper mIncomingView;

	private MediaStream      remoteMediaStream;
	private MediaPlayer      mp;
	private VideoRenderer.Callbacks remoteRender;
	private VideoRenderer.Callbacks localRender;
	private VideoTrack localVideoTrack;
	private AudioStreamManager audioManager;

	private PhoneCallStateReceiver phoneStateReceiver;
	private KeyguardManager.KeyguardLock keyguardLock;

	private VideoCallListener listener;
	private WebRTCEngine webRTCEngine;
	private Account account;
	/**
	 * Set only in run() when the intent carries PAYLOAD; onDestroy uses it to decide whether to
	 * open BackgroundCallFinishActivity.
	 */
	private boolean isPushedCall;
	private String opponent;
	/**
	 * Attached to the microphone toggle only once a remote stream arrives, so toggling before then
	 * changes nothing.
	 */
	private CompoundButton.OnCheckedChangeListener microphoneListener;
	/**
	 * Set by the first disconnectAndExit; it also stops run() from starting an engine if the call
	 * ended before the delayed post fired.
	 */
	private boolean exited;

	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			disconnectAndExit(true);
		}
	};

	/**
	 * Builds an outgoing-call intent; the "MyCall" extra makes initiateCallParams play the looping
	 * ringback, and NEW_TASK is needed because the application context starts it.
	 */
	static public Intent getOutIntent(final String oppNickName) {
		Intent intent = new Intent(SUMApplication.app(), VideoCall.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("MyCall", true);
		intent.putExtra("USER_LOGIN", oppNickName);
		return intent;
	}

	/**
	 * Carries no PAYLOAD extra, so run() takes the initiateCall branch, and without "MyCall"
	 * initiateCallParams shows the video frame straight away.
	 */
	static public Intent getInPushedIntent(String opponent, Class<?> sourcesClass) {
		Intent intent = new Intent(SUMApplication.app(), VideoCall.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("USER_LOGIN", opponent);
		intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
		intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sourcesClass.toString());
		return intent;
	}

	/**
	 * The PAYLOAD extra is what run() checks to answer through pushCall instead of initiating a
	 * call; GROUP_ROOM_ID is added only when the payload has a room id.
	 */
	static public Intent getInPushedIntent(final Payload payload, boolean newAccount) {
		Intent intent = new Intent(SUMApplication.app(), VideoCall.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("USER_LOGIN", payload.getSender());
		intent.putExtra("USER_LOGIN", payload.getSender());
		intent.putExtra("RECEIVER_LOGIN", payload.getReciever());
		intent.putExtra("PAYLOAD", payload);
		intent.putExtra("CALL_TYPE", ChannelType.VIDEO_CALL);
		intent.putExtra("PUSH_CALL", true);
		intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
		intent.putExtra("remove_account_after_call", newAccount);
		if (payload.getRoomid() != null) intent.putExtra("GROUP_ROOM_ID", payload.getRoomid());
		return intent;
	}

	/**
	 * The order matters: initiateComponent must run before initiateCallParams, which writes into
	 * the views it finds. The keyguard disabled here is re-enabled in onStop.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WebRTCEngine", "onCreate");
		setContentView(R.layout.acrivity_video_call);
		SUMApplication.app().initializeWebRTC();

		Utils.wakeUpScreen(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock(Utils.class.getSimpleName());
		keyguardLock.disableKeyguard();

		listener = new VideoCallListener(this);
		initiateComponent();
		initiateCallParams();

		// Runs run() on the main thread after 100 ms, once onCreate and the permission request
		// have been issued.
		new Handler(Looper.getMainLooper()).postDelayed(this, 100);
		SUMApplication.app().setCurrentActivity(getClass());
		PermissionHelper.getPermission(this, Manifest.permission.RECORD_AUDIO, 1008);
	}

	@Override
	public void run() {
		if (exited) return;
		webRTCEngine = new WebRTCEngine(account, opponent, ChannelType.VIDEO_CALL, listener);
		audioManager.setMicrophoneMute(false);
		// A push call hides the call frame and shows the incoming view, and the engine is handed
		// to pushCall at once; accept only swaps the views back.
		if (getIntent().hasExtra("PAYLOAD")) {
			isPushedCall = true;
			mFlVideoMain.setVisibility(View.GONE);
			Payload payload = getIntent().getParcelableExtra("PAYLOAD");
			Log.d(TAG, "pushCall: " + payload);

			mIncomingView = new PushCallViewWrapper(this, payload);

			mIncomingView.visible();
			mIncomingView.setAcceptListener(this);
			account.getP2PController().pushCall(webRTCEngine, ChannelType.VIDEO_CALL, payload.getSender());
		} else account.getP2PController().initiateCall(webRTCEngine);
	}

	/**
	 * Only changes visibility, because the engine was already given to pushCall in run().
	 */
	@Override
	public void accept(View view) {
		mIncomingView.gone();
		mFlVideoMain.setVisibility(View.VISIBLE);
	}

	@Override
	public void decline(View view) {
		mIncomingView.gone();
		mFlVideoMain.setVisibility(View.VISIBLE);
		disconnectAndExit(true);
	}

	/**
	 * Resolves the opponent login and contact and fills the labels and avatars. Only an outgoing
	 * call ("MyCall") keeps the waiting view and starts the ringback.
	 */
	private void initiateCallParams() {
		audioManager = AudioStreamManager.getInstance();
		account = SUMApplication.app().getAccountManager().getCurrentAccount();
		phoneStateReceiver = new PhoneCallStateReceiver();
		// Listens on the CALL_ACTION broadcast so a phone call can hold and resume the video call;
		// onDestroy unregisters it.
		registerReceiver(phoneStateReceiver, new IntentFilter("fm.android.conference.webrtc.CALL_ACTION"));

		opponent = getIntent().getStringExtra("USER_LOGIN");
		// Gson's checkNotNull throws when USER_LOGIN is missing.
		$Gson$Preconditions.checkNotNull(opponent);
		if (opponent != null) {
			contact = account.getContact(opponent);
		}
		if (contact == null || contact == null) {
			if (opponent != null) contact = account.getContact(opponent);
		}
		Log.d("OppTest", "opponent: " + opponent);
		if (opponent != null) {
			Drawable avatar = ImageManager.getDrawable(account.getAvatar());
			mIvMyAvatarCall.setImageDrawable(avatar);
			if (getIntent().getBooleanExtra("MyCall", false)) {
				mTvMyLoginCall.setText(account.getLogin());
				mTvOpponentNickOut.setText(opponent);
				// The looping ringback keeps playing until onReady or disconnectAndExit calls
				// stopSound.
				playSound();
			} else {
				mFlVideoMain.setVisibility(View.VISIBLE);
				mFreezeTime.setVisibility(View.GONE);
				if (contact != null && contact.getAvatar() != null) {
					Drawable oponentAvatar = ImageManager.getDrawable(contact.getAvatar());
					mIvAvaOpponentOut.setImageDrawable(oponentAvatar);
				}
				mTvMyLoginCall.setText(account.getLogin());
				mTvOpponentNickOut.setText(opponent);
			}
		}
		// Runs after both branches, so the opponent image always ends up as the contact's avatar,
		// or the default small avatar when no contact was found.
		if (contact != null){
			Drawable oponentAvatar = ImageManager.getDrawable(contact.getAvatar());
			mIvAvaOpponentOut.setImageDrawable(oponentAvatar);
		}
		else mIvAvaOpponentOut.setImageDrawable(Resources.Avatar.SMALL_WHITE);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("WebRTCEngine", "onStart");

	}

	/**
	 * Finds the views, wires the toggles and creates both renderers on the GL view.
	 */
	private void initiateComponent() {
		mFreezeTime = findViewById(R.id.freeze_time);
		mFlVideoMain = (FrameLayout) findViewById(R.id.fl_main);
		mBtnCancelCall = (Button) findViewById(R.id.btn_cancel);
		mIvAvaOpponentOut = (ImageView) findViewById(R.id.iv_ava_opponent_out);
		mIvMyAvatarCall = (ImageView) findViewById(R.id.iv_my_ava_call);
		mTvMyLoginCall = (TextView) findViewById(R.id.tv_my_login_call);
		mTvOpponentNickOut = (TextView) findViewById(R.id.tv_opp_nickname_out);
		mBtnCancelCall.setOnClickListener(cancelListener);

		mChronometer = (Chronometer) findViewById(R.id.chronometer_timer);
		streamView = (GLSurfaceView)findViewById(R.id.webrtc_siew);

		// The GL view must be given to VideoRendererGui before its renderers are created.
		VideoRendererGui.setView(streamView, null);
		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
		// The position and size arguments are percentages of the GL view. The remote video fills
		// 0..100, and the local preview is an inset starting at x 60, y 65, 35 wide and 25 high.
		remoteRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, true);
		localRender = VideoRendererGui.create(60, 65, 35, 25, scalingType, true);

		mVideoButton = (ToggleButton) findViewById(R.id.toggle_video);
		mCallButton = (ToggleButton) findViewById(R.id.stop_call);
		mCameraButton = (ToggleButton) findViewById(R.id.toggle_camera);
		mMicrophoneButton = (ToggleButton) findViewById(R.id.toggle_microphone);
		mAudioButton = (ToggleButton) findViewById(R.id.toggle_audio);
		mCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				disconnectAndExit(true);
			}
		});
		mCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mAudioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Enables or disables the first remote audio track; it does nothing until
				// onAddRemoteStream has stored the stream.
				if (remoteMediaStream != null) {
					AudioTrack remoteAudoTrack = remoteMediaStream.audioTracks.get(0);
					if (remoteAudoTrack != null) remoteAudoTrack.setEnabled(isChecked);
				}
			}
		});

		mVideoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (localVideoTrack != null) localVideoTrack.setEnabled(isChecked);
			}
		});

		// The microphone toggle stays inert until onAddRemoteStream makes it clickable and
		// attaches microphoneListener.
		mMicrophoneButton.setClickable(false);
		microphoneListener = new MicrophoneChangeListener();

		// onCreate calls this method before initiateCallParams, where audioManager is assigned, so
		// on that path this step is skipped; run() later unmutes the microphone.
		if (audioManager != null) {
			audioManager.setMicrophoneMute(mMicrophoneButton.isChecked());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Undoes the disableKeyguard from onCreate whenever the screen leaves the foreground.
		if (keyguardLock != null) keyguardLock.reenableKeyguard();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("onConfigurationChanged", "orientation: " + newConfig.orientation);
		updateVideoView();
	}

	/**
	 * After rotation the local preview moves to a 28 by 28 inset at 70,70, and its last flag turns
	 * mirroring off, unlike at creation.
	 */
	private void updateVideoView() {
		VideoRendererGui.update(remoteRender, 0, 0, 100, 100, scalingType, true);
		VideoRendererGui.update(localRender, 70, 70, 28, 28, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
	}

	/**
	 * Releases the receiver, audio manager and reconnect alarm before disconnectAndExit, which is
	 * a no-op if the call was already ended. A push call with no logged-in user then opens
	 * BackgroundCallFinishActivity in a cleared task kept out of recents.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceivers();
		SoundsPlayer.getInstance().playSound(R.raw.phone_hang_up);
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		SUMApplication.app();
		listener.onDestroyActivity();
		disconnectAndExit(true);
		if (isPushedCall && !SUMApplication.app().isLogged())
			NotifyArgument.newBuilder()
					.flags(Arrays.asList(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_CLEAR_TASK))
					.to(BackgroundCallFinishActivity.class)
					.build()
					.notifying();
		super.onDestroy();
	}

	private void unregisterReceivers() {
		unregisterReceiver(phoneStateReceiver);
	}

	/**
	 * The chronometer is stopped before its text is saved as the call time. The call is removed
	 * from the P2P controller before the engine is disposed, and procced is passed to dispose.
	 */
	private void disconnectAndExit(boolean procced) {
		if (exited) return;
		exited = true;
		stopSound();
		streamView.destroyDrawingCache();
		mChronometer.stop();
		if (webRTCEngine != null) webRTCEngine.getCallItem().setCallTime(mChronometer.getText().toString());
		account.getP2PController().removeCall(opponent);
		if (webRTCEngine != null) webRTCEngine.dispose(procced);
		account.getBillingManager().refreshAndLoadBillingInfo();
		finish();
	}

	/**
	 * Creates a new player for each call; stopSound releases it.
	 */
	public void playSound() {
		mp = MediaPlayer.create(this, R.raw.temple);
		mp.setLooping(true);
		mp.start();
	}

	/**
	 * Releasing and clearing mp makes later calls no-ops, so every exit path can call this safely.
	 */
	private void stopSound() {
		if (mp != null) {
			if (mp.isPlaying()) mp.stop();
			mp.release();
			mp = null;
		}
	}

	/**
	 * Ends the call if no reconnect happens in time. initialize registers the receiver and arms an
	 * alarm that broadcasts an intent with action TAG, and onReceive then ends the call. The
	 * isInit flag makes repeated initialize or stop calls no-ops.
	 */
	private class ReconnectWaiter extends BaseHandler {

		private Context context;
		private boolean isInit;
		private PendingIntent pendingIntent;
		private AlarmManager alarmManager;

		public ReconnectWaiter() {
			super(TAG);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			disconnectAndExit(true);
		}

		public void initialize(Context context) {
			if (isInit) return;
			isInit = true;
			this.context = context;
			context.registerReceiver(this, getIntentFilter());

			// ends the call if the connection is not restored within 15 seconds
			final Intent timeoutIntent = new Intent(TAG);
			pendingIntent = PendingIntent.getBroadcast(context, 0, timeoutIntent, 0);
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires the alarm even while the device sleeps, 15000 ms after the break
			// was reported.
			alarmManager.set(
					AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 15000,
					pendingIntent);

		}


		public void stop() {
			if (!isInit) return;
			isInit = false;
			// The alarm is cancelled before unregistering, so a pending timeout cannot fire after
			// stop.
			alarmManager.cancel(pendingIntent);
			context.unregisterReceiver(this);

		}
	}

	/**
	 * Bridges engine callbacks to the UI and owns the reconnect timeout for this call.
	 */
	final class VideoCallListener extends CallListener {

		private ReconnectWaiter callReconnector = new ReconnectWaiter();
		public VideoCallListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onLocalStream(final VideoTrack videoTrack) {
			// The engine may call back off the UI thread, so the track and speaker change are
			// posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					localVideoTrack = videoTrack;
					audioManager.setSpeaker(true);
				}
			});
		}

		@Override
		public void onAddRemoteStream(final MediaStream remoteStream) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					remoteMediaStream = remoteStream;
					VideoTrack remoteVideoTrack;
					for (ListIterator listIter = remoteMediaStream.videoTracks.listIterator(); listIter.hasNext(); ) {
						remoteVideoTrack = (VideoTrack) listIter.next();
						remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
					}
					localVideoTrack.addRenderer(new VideoRenderer(localRender));
					// The microphone toggle only becomes active from here, once media flows both
					// ways.
					mMicrophoneButton.setClickable(true);
					mMicrophoneButton.setOnCheckedChangeListener(microphoneListener);
				}
			});
		}

		@Override
		protected void onReady(String contact) {
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.start();
			mFlVideoMain.setVisibility(View.VISIBLE);
			mFreezeTime.setVisibility(View.GONE);
			stopSound();
			callReconnector.stop();
		}

		@Override
		protected void onStartConversationX() {

		}

		@Override
		public void onBreakCommunication() {
			SToast.showFast(getString(R.string.call_reconnect));
			callReconnector.initialize(activity);

		}

		@Override
		public void onDispose(final boolean procced) {
			if (VideoCall.this != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disconnectAndExit(procced);
					}
				});
			}

		}

		/**
		 * Called from onDestroy so the alarm and receiver do not outlive the activity.
		 */
		public void onDestroyActivity() {
			callReconnector.stop();
		}
	}

	/**
	 * Puts the call on hold during a phone call: onStart disables local audio and video and sends
	 * a hold message, and onFinish reverses that and sends a resume message. Both do nothing
	 * before run() has created the engine.
	 */
	final class PhoneCallStateReceiver extends PhoneStateHandler {

		@Override
		void onFinish() {
			Log.d(TAG, "PhoneCallStateReceiver onFinish");
			if (webRTCEngine != null) {
				webRTCEngine.setEnableLocalAudioTrack(true);
				if (localVideoTrack != null) localVideoTrack.setEnabled(true);
				webRTCEngine.sendResumeCallMessage();
			}
		}

		@Override
		void onStart() {
			Log.d(TAG, "PhoneCallStateReceiver onStart");
			if (webRTCEngine != null) {
				webRTCEngine.setEnableLocalAudioTrack(false);
				if (localVideoTrack != null) localVideoTrack.setEnabled(false);
				webRTCEngine.sendHoldCallMessage();
			}
		}
	}

	/**
	 * A checked toggle means the microphone is live, so mute is set to the opposite of isChecked.
	 */
	private class MicrophoneChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (audioManager != null) audioManager.setMicrophoneMute(!isChecked);
		}
	}
}
