/*
 * Shows the outgoing-call screen: both parties' avatars and names and a cancel button, while a
 * looping ringback sound plays. onCreateView reads the CallArgument, inflates and binds the
 * layout, wires the cancel button to the host activity's listener, fills the views, starts the
 * sound and posts event 2. onStart routes audio to the earpiece with the speaker off. onDestroy
 * releases the player and posts event 1.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import im.sum.chat.ImageManager;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.event.EventController;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.Log;

public class OutgoingCallFragment extends Fragment
{
  private AudioStreamManager audioStreamManager;
  private Unbinder unbinder;

  public static final String TAG = OutgoingCallFragment.class.getCanonicalName ();

  @BindView(R.id.ivAvaOpponentOut)
  ImageView mIvAvaOpponentOut;
  @BindView(R.id.ivMyAvatarCallFraze)
  ImageView mIvMyAvatarCallFraze;

  @BindView(R.id.tvOpponentNickOut)
  TextView mTvOpponentNickOut;
  @BindView(R.id.tvMyLoginCall)
  TextView mTvMyLoginCall;

  @BindView(R.id.btnCancelCall)
  Button mBtnCancelCall;

  private Account account;
  private MediaPlayer mp;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The fragment must be created with arguments holding a CallArgument under CallArgument.TAG;
    // without arguments getArguments() returns null and this line fails.
    CallArgument callArgument = getArguments().getParcelable(CallArgument.TAG);

    account = SUMApplication.app().getAccountManager().getCurrentAccount();
    
    audioStreamManager = AudioStreamManager.getInstance();
    
    View view = inflater.inflate(R.layout.fragment_outgoing_call, null);
    unbinder = ButterKnife.bind(this, view);

    if(getActivity() != null){
      // The host must be an AudioCallActivity, or this cast throws.
      mBtnCancelCall.setOnClickListener(((AudioCallActivity)getActivity()).missedCancelListener);
    }
    
    initView(callArgument);

    playSound();
    EventController.getInstance().post(2);
    return view;
  }
  
  @Override
  public void onStart() {
    super.onStart();

    audioStreamManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
    audioStreamManager.setSpeaker(false);
  }
  
  private void initView(CallArgument callArgument) {
    Drawable avatar;
    Drawable myAvatar;
    String nick;

    // Group calls use the room name. A known contact uses its display name. Otherwise, an invalid
    // phone number shows the sender. A valid number is looked up in the device contacts when
    // access is allowed, falling back to the raw number; without access it shows the sender.
    if (callArgument.hasGroup()) {
      avatar = Resources.Avatar.GROUP;
      nick = account.getGroup(callArgument.roomID).getRoomName();

    } else {
      Contact contact = account.getContact(callArgument.getUser());

      if (contact != null) {
        avatar = ImageManager.getDrawable(contact.getAvatar());
        nick = contact.getDisplayName();

      } else {
        avatar = Resources.Avatar.SMALL_WHITE;
        if (!Utils.isPhoneNumberValid(callArgument.getUser())) {
          nick = callArgument.sender;
        } else if (SumContract.isAccessContacts()) {
          nick = SyncUtils.getContactDisplayNameByNumber(callArgument.getUser());
          if (nick == null) {
            nick = callArgument.getUser();
          }
        } else {
          nick = callArgument.sender;
        }
      }
    }

    // Push calls take both avatars from storage, keyed by sender and receiver, replacing the
    // opponent avatar chosen above; the nick stays as chosen.
    if (callArgument.isPushCall) {
      avatar = ImageManager.getDrawable(Utils.getAvatarFromStorage(callArgument.sender));
      myAvatar = ImageManager.getDrawable(Utils.getAvatarFromStorage(callArgument.receiver));

    } else {
      myAvatar = ImageManager.getDrawable(account.getAvatar());
    }

    mIvMyAvatarCallFraze.setImageDrawable(myAvatar);

    mTvMyLoginCall.setText(account.getRealNick());

    mTvOpponentNickOut.setText(nick);

    mIvAvaOpponentOut.setImageDrawable(avatar);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Only the view fields are cleared here; the player keeps running until onDestroy.
    unbinder.unbind();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopSound();
    EventController.getInstance().post(1);
  }

  public void playSound() {
    Log.d("playSoundTest", "StaticData.NOTIFICATION_AUDIO: " + StaticData.NOTIFICATION_AUDIO);
    // With notification audio off, mp stays null, and stopSound then does nothing.
    if (StaticData.NOTIFICATION_AUDIO) {
      mp = MediaPlayer.create(SUMApplication.app(), R.raw.outgoing_call);
      mp.setLooping(true);
      mp.start();
    }
  }

  private void stopSound() {
    // The player is stopped only while playing but released whenever it exists, and nulling it
    // makes a repeated call a no-op.
    if (mp != null && mp.isPlaying()) {
      mp.stop();
    }
    if (mp != null) {
      mp.release();
      mp = null;
    }
  }
}
