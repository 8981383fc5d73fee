/*
 * Shows a screen with two panes, a dial keyboard and a calls-history list, switched by toggle
 * buttons with a fade-in, plus a button that opens a separate SMS screen. onCreateView binds the
 * views, builds the keyboard helper, hands the list to the current account's calls controller for
 * its adapter and opens on the keyboard pane; onDestroyView unbinds them. Tapping a voice-mail row
 * downloads, plays or stops the message and reports it as heard to the server. Tapping any other
 * row starts a video, SIP or ordinary audio call when the opponent is not a known local account. A
 * contact picker fills the number field and passes it to the keyboard helper.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.apihandler.AbstractInvoker;
import im.sum.billing.util.Base64;
import im.sum.billing.util.Base64DecoderException;
import im.sum.chat.BaseActivity;
import im.sum.chat.InternetUtils;
import im.sum.data_types.VoiceMessage;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.voiceMail.VoiceMailGetRecordRequest;
import im.sum.data_types.api.voiceMail.VoiceMailMarkRecordRequest;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.notifications.VoiceMessagePlayer;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.GroupCallItem;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.EmptyListView;
import im.sum.viewer.SToast;

public class CallsHistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = CallsHistoryFragment.class.getSimpleName();

    @BindView(R.id.tbtnCallsHistory)
    ToggleButton tbtnCallsHistory;
    @BindView(R.id.tbtnKeyboard)
    ToggleButton tbtnKeyboard;


    @BindView(R.id.flKeyboard)
    FrameLayout flKeyboard;
    @BindView(R.id.flCallsHistory)
    FrameLayout flCallsHistory;
    @BindView(R.id.lvCalls)
    EmptyListView mLvCalls;
    @BindView(R.id.balance)
    TextView mBalance;

    @BindView(R.id.buttonDel)
    Button mDelete;
    @BindView(R.id.addCotact)
    Button mAddContact;
    @BindView(R.id.number)
    TextView mTvNumber;



    @BindView(R.id.tbnEmailHistory)
    Button tbnEmailHistory;


    /**
     * Created in onCreateView from the inflated view; onActivityResult forwards a picked number to
     * it.
     */
    private CustomKeyboardView customKeyboardView;
    /**
     * Set in onCreateView and consumed in onDestroyView; after that every bound field stays null
     * until the next onCreateView.
     */
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_calls_history, container, false);

        // Binding must come before the lines below, which all use bound fields; a missing required
        // id makes bind throw here.
        unbinder = ButterKnife.bind(this, view);
        customKeyboardView = new CustomKeyboardView(view);

        // Registers the balance TextView in the application's graphic reference storage; unbinding
        // later clears only this fragment's field, not the reference stored there.
        SUMApplication.app().getGraphicReferenceStorage().setmCallActivityBalance(mBalance);
        // The keyboard pane is the starting pane each time the view is created.
        startKeyboardFragment();


        // The list starts in its progress state, and the view with id emptyElement serves as its
        // empty view.
        mLvCalls.setProgress(true);
        mLvCalls.setEmptyView(view.findViewById(R.id.emptyElement));
        getCurrentAccount().getCallsController().initiateCallAdapter(mLvCalls, getActivity(), this);

        mLvCalls.setOnItemClickListener(this);
        mAddContact.setOnClickListener(this);

        // A long press on delete clears the whole number; returning false leaves the event
        // unconsumed, so ordinary click handling on the button can still run.
        mDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                mTvNumber.setText("");

                return false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The balance is read again on every resume, not only when the view is created.
        mBalance.setText(SUMApplication.app().getCurrentAccount().getBillingManager().getFormattedBalance());

        getCurrentAccount().getCallsController().notifyAdapter();

        // The notification is erased only when the history pane is the one shown, the same step
        // startCallsHistory takes when that pane is opened, followed by the same UpdateCalls
        // broadcast.
        if (flCallsHistory.getVisibility() == View.VISIBLE) {
            getCurrentAccount().getCallsController().eraseNotification();
            SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
        }
    }

    @OnClick(R.id.tbtnCallsHistory)
    public void callsClick(View v) {
        startCallsHistory();
    }

    @OnClick(R.id.tbnEmailHistory)
    public void emailsClick(View v) {
        startEmailHistory();
    }

    @OnClick(R.id.tbtnKeyboard)
    public void keyboardClick(View v) {
        startKeyboardFragment();
    }

    /**
     * The keyboard toggle is made checked and unclickable, so tapping the active pane's toggle
     * again does nothing; it becomes clickable again only when the fade started by
     * startCallsHistory ends.
     */
    private void startKeyboardFragment() {
        tbtnKeyboard.setChecked(true);
        tbtnKeyboard.setClickable(false);
        flCallsHistory.setVisibility(View.GONE);

        flKeyboard.setVisibility(View.VISIBLE);
        animationShow(flKeyboard, tbtnCallsHistory);
    }

    /**
     * Unlike startKeyboardFragment, the calls toggle is not made unclickable here, so tapping it
     * again reruns this method, the broadcast and the fade.
     */
    private void startCallsHistory() {
        getCurrentAccount().getCallsController().eraseNotification();
        SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));

        flKeyboard.setVisibility(View.GONE);
        flCallsHistory.setVisibility(View.VISIBLE);
        tbtnCallsHistory.setChecked(true);
        animationShow(flCallsHistory, tbtnKeyboard);
    }

    private void startEmailHistory() {
        Intent intent = new Intent(getActivity(), SmsActivity.class);
        startActivity(intent);
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }


    /**
     * Fades view in over 500 ms; while it runs, the other pane's toggleButton is unchecked and
     * unclickable, and only onAnimationEnd makes it clickable again, so the panes cannot be
     * switched mid-fade.
     */
    private void animationShow(final View view, final ToggleButton toggleButton) {
        AlphaAnimation fade_in = new AlphaAnimation(0f, 1f);
        fade_in.setDuration(500);
        fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toggleButton.setChecked(false);
                toggleButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toggleButton.setClickable(true);
                view.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(fade_in);
    }

    /**
     * Tells the server that voice mail dbid has been listened to; only onSuccess is overridden,
     * and it switches the play button to the stop icon.
     */
    private void sendHearReport(int dbid, final ToggleButton mPlay) {
        VoiceMailMarkRecordRequest markRecordQ = new VoiceMailMarkRecordRequest(SUMApplication.app().getCurrentAccount().toString());
        markRecordQ.setDBId(dbid);
        markRecordQ.setCallBack(new AbstractInvoker() {
            @Override
            public void onSuccess(AbstractJMessage response) {
                Log.d(TAG, "sendHearReport success");
                mPlay.setBackgroundResource(R.drawable.icn_stop);

            }

        });
        // The request goes out on the current account's messages client; the callback runs later,
        // when the response arrives.
        markRecordQ.execute(getCurrentAccount().getConnections().getMessagesClient());

    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Without internet any row, voice mail or call, only shows a short toast.
        if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
            SToast.showFast(SUMApplication.app().getResources().getString(R.string.call_without_internet));
            return;
        }
        final CallItem item = (CallItem) parent.getItemAtPosition(position);

        // Voice-mail rows play in place through the row's own toggle button; all other rows start
        // a call.
        if (item.getType() == CallType.VOICE_MAIL) {

            final ToggleButton mPlay = (ToggleButton) view.findViewById(R.id.tbPlayFragmentPeriodVoiceMail);
            Log.d("VoiceMessage", "checked: " + mPlay.isChecked());

            // The button's checked state decides the action: unchecked starts playback, checked
            // stops it. STARTED fetches the audio from the server first, DOWNLOADED plays bytes
            // already stored on the message, and any other status does nothing.
            if (!mPlay.isChecked()) {

                switch (item.getVoiceMessage().getStatus()) {
                    case STARTED: {
                        Log.d("VoiceMail", "Status: started");
                        final Account account = SUMApplication.app().getCurrentAccount();
                        VoiceMailGetRecordRequest getVoiceMailRecord = new VoiceMailGetRecordRequest(account.toString());
                        int dbId = item.getVoiceMessage().getId();
                        getVoiceMailRecord.setDBId(dbId);
                        getVoiceMailRecord.setCallBack(new AbstractInvoker() {
                            @Override
                            public void onSuccess(AbstractJMessage response) {
                                Log.d(TAG, "getVoiceMailRecord success");
                                // The status parameter must be exactly Success; any other value is
                                // only logged and nothing plays.
                                String result = response.getParameter("status");
                                Log.d("VoiceMail", "result: " + result);
                                if (result.equals("Success")) {
                                    byte[] rawVoiceMessageData;
                                    Log.d("VoiceMail", "succeeded: ");
                                    try {
                                        String encodedData = response.getParameter("data");
                                        Log.d("VoiceMail", "encoded: " + encodedData);
                                        // The data parameter carries the recording as Base64; a
                                        // decode error is printed and the message stays STARTED,
                                        // so the next tap downloads it again.
                                        rawVoiceMessageData = Base64.decode(encodedData);
                                        Log.d("VoiceMail", "decoded " + rawVoiceMessageData.length + " bytes;");
                                        VoiceMessage currentVoiceMessage = item.getVoiceMessage();
                                        currentVoiceMessage.setMp3data(rawVoiceMessageData);
                                        VoiceMessagePlayer player = new VoiceMessagePlayer();
                                        // The player is stored on the item so a later tap on the
                                        // checked button can find it and stop playback.
                                        item.setVoiceMessagePlayer(player);
                                        player.setToggleButton(mPlay);
                                        player.assignVoiceMessage(currentVoiceMessage);
                                        player.startPlay();
                                        mPlay.setChecked(true);
                                        // From now on the message is DOWNLOADED, so later taps
                                        // skip the server and replay the stored bytes.
                                        currentVoiceMessage.setStatus(VoiceMessage.VoiceMessageStatus.DOWNLOADED);

                                        boolean heard = item.getVoiceMessage().getHeard() == 1;
                                        Log.d("VoiceMail", "heard: " + heard);
                                        // Only the first listen is reported; heard is set to 1
                                        // locally right after the report is sent, before the
                                        // server answers, so a second play does not report again.
                                        if (!heard) {
                                            Log.d("VoiceMail", "! heard, report require");
                                            int dbid = item.getVoiceMessage().getId();
                                            Log.d("VoiceMail", "dbid: " + dbid);
                                            sendHearReport(dbid, mPlay);
                                            item.getVoiceMessage().setHeard(1);
                                            // getActivity is null once the fragment is detached,
                                            // which can happen before this callback arrives; in
                                            // that case the voice-mail counter decrement and the
                                            // broadcast are skipped.
                                            if (getActivity() != null) {
                                                account.getCallsController().decrementVoiceMail();
                                                SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
                                            }
                                        }
                                    } catch (Base64DecoderException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.d("VoiceMail", "failed: " + result + ", len: " + result.length());
                                }
                            }
                        });

                        getVoiceMailRecord.execute(getCurrentAccount().getConnections().getMessagesClient());
                        break;
                    }
                    case DOWNLOADED: {
                        Log.d("VoiceMail", "Status: downloaded");
                        VoiceMessage currentVoiceMessage = item.getVoiceMessage();
                        VoiceMessagePlayer player = new VoiceMessagePlayer();
                        item.setVoiceMessagePlayer(player);
                        player.setToggleButton(mPlay);
                        player.assignVoiceMessage(currentVoiceMessage);
                        player.startPlay();
                        // Here the stop icon is set directly, whereas in the STARTED path it is
                        // set by sendHearReport's success callback.
                        mPlay.setBackgroundResource(R.drawable.icn_stop);
                        mPlay.setChecked(true);

                        int dbId = item.getVoiceMessage().getId();
                        boolean heard = item.getVoiceMessage().getHeard() == 1;
                        Log.d("VoiceMail", "heard: " + heard);
                        if (!heard) {
                            Log.d("VoiceMail", "! heard, report require");
                            sendHearReport(dbId, mPlay);
                            item.getVoiceMessage().setHeard(1);
                        }
                        break;
                    }
                }
            } else {
                Log.d("VoiceMail", "here we will stop");
                // Playback is stopped only if an earlier play tap on this item attached a player.
                VoiceMessagePlayer player = item.getVoiceMessagePlayer();
                if (player != null) {
                    player.stopPlay();
                    mPlay.setChecked(false);
                }
            }
        } else {
            // A call is placed only when the account manager has no account for the opponent; a
            // row whose opponent is a known account does nothing.
            Account account = SUMApplication.app().getAccountManager().getAccount(item.getOpponent());
            if (account == null) {
                Intent intent;
                // The video channel takes precedence over call type; among audio calls, SUM_OUT
                // dials out over SIP to '+' followed by the opponent passed through
                // StringUtils.replaceNonDigits, and the rest use an ordinary outgoing audio
                // intent.
                if (item.getChannelType() == ChannelType.VIDEO_CALL) {
                    intent = VideoCall.getOutIntent(item.getOpponent());
                } else {
                    if (item.getType() == CallType.SUM_OUT) {
                        intent = AudioCallActivity.getSipOutIntent('+' + StringUtils.replaceNonDigits(item.getOpponent()), this.getClass());
                    } else {
                        intent = AudioCallActivity.getOutIntent(item.getOpponent(), AudioCallActivity.class);
                    }
                }
                // Group rows also carry the group's room id as the GROUP_ROOM_ID extra.
                if (item instanceof GroupCallItem) {
                    intent.putExtra("GROUP_ROOM_ID", ((GroupCallItem) item).getGroup().getRoomID());
                }
                // Each outgoing call intent is tagged with this fragment's class string as its
                // source.
                intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", this.getClass().toString());
                startActivity(intent);

            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // The unbinder throws if it is used twice, so this relies on exactly one bind per
        // onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addCotact:
                startContactsPicker();

                break;
        }
    }

    private void startContactsPicker() {
        // Restricting the picker to the phone_v2 type makes the returned URI point at one
        // phone-number row, which onActivityResult reads; request code 1 ties that result back
        // here.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        pickContactIntent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(pickContactIntent, 1);
        BaseActivity.IS_STILL_IN_APPLICATION = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only confirmed results for request code 1 are handled; cancelling the picker leaves the
        // number unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            String[] projection = {Phone.NUMBER, Phone.DISPLAY_NAME};
            Cursor cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
            cursor.moveToFirst();
            // Only the first row is read; an empty result leaves the field unchanged, but the
            // cursor is still closed below.
            if (cursor.getCount() > 0) {
                int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
                int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                String number = cursor.getString(numberIndex);
                cursor.getString(nameIndex);
                mTvNumber.setText(number);
                mTvNumber.setTextColor(Color.BLACK);
                mDelete.setVisibility(View.VISIBLE);
                // Passing start 0, before 0 and count number.length() reports the whole number as
                // newly inserted text; a picked number of 10 characters gives
                // onTextChanged(number, 0, 0, 10).
                customKeyboardView.onTextChanged(number, 0, 0, number.length());
            }
            cursor.close();
        }
    }

    /**
     * The null check covers calls made before onCreateView or after onDestroyView, when the bound
     * field is null.
     */
    public boolean isShownCallHistory(){
        return flCallsHistory != null && flCallsHistory.getVisibility() == View.VISIBLE;
    }
}
