/*
 * Runs the right-hand drawer of the chat screen. It finds the drawer's views once, switches
 * sections between one-to-one and group mode, and wires each control to a request sent to the
 * contacts or messages client. Each privacy setting (nickname masking, history off, a fixed
 * display count) is sent as a full Policy rebuilt from the toggles and the contact's cached
 * policy, and that policy is written back into the contact on success. Group actions (create,
 * rename, leave, destroy, delete) change the account's group buffer and broadcast an update, while
 * call and key-setup controls start other activities. Much of the behaviour reads MainActivity's
 * static chat login, group flag and crypto flag, so those must be set before the constructor and
 * the resume methods run.
 */
package im.sum.viewer.messages.chatcomponents.slider;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.base.Optional;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.InternetUtils;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.contact.contactlist.Policy;
import im.sum.data_types.api.contact.contactlist.SetPolicyRequest;
import im.sum.data_types.api.contact.contactlist.SetPolicyResponse;
import im.sum.data_types.api.groups.request.CreateGroup;
import im.sum.data_types.api.groups.request.DeleteGroupRequest;
import im.sum.data_types.api.groups.request.DestroyRoomRequest;
import im.sum.data_types.api.groups.request.GetGroupChatsRequest;
import im.sum.data_types.api.groups.request.LeaveGroupRequest;
import im.sum.data_types.api.groups.request.RenameGroupRequest;
import im.sum.data_types.api.groups.responce.CreateGroupResponse;
import im.sum.data_types.api.groups.responce.DeleteGroupResponse;
import im.sum.data_types.api.groups.responce.DestroyRoomResponse;
import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.data_types.api.groups.responce.LeaveGroupResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.DeleteGroupHistoryRequest;
import im.sum.data_types.api.messagesV2.DeleteGroupHistoryResponse;
import im.sum.data_types.api.messagesV2.DeleteHistoryRequest;
import im.sum.data_types.api.messagesV2.DeleteHistoryResponse;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.GroupContactsPickerActivity;
import im.sum.viewer.messages.chatma.callbacks.GroupRenameInvoker;
import im.sum.viewer.settings.keysetup.KeySetupActivity;

public class RightSliderComponents {

    private static final String TAG = RightSliderComponents.class.getCanonicalName();
    private LinearLayout voiceCallLl;
    private LinearLayout videoCallLl;
    private ChatMessagesActivity activity;
    private TextView mTvChangedNicknameNL;
    private LinearLayout mLlButtons;
    private ListView mGroupList;
    private TextView mTvCountMessages;
    private TextView mTvMenuName;
    private View mTvGprs;
    private LinearLayout rightLayoutLine;
    private LinearLayout rightLayoutLineTwo;
    private LinearLayout securMakeLl;
    private ImageView secureImageView;
    /**
     * Holds the encryption row's text view (secure_textview), which showCryptoView writes through
     * this field.
     */
    private TextView viewById;
    private LinearLayout moneySendLl;
    private EditText mEditGroupNameEditText;
    private Button mButtonCreateOrRenameGroup;
    private TextView createGroupTextView;
    private Button mButtonAddContact;
    private ImageView mIvOwnerAvatar;
    private ImageView mIvOwnerStatus;
    private TextView mTvOwnerStatus;
    private TextView ownerTextView;
    private ToggleButton mToggleButtonReplaceNickname;
    private ToggleButton mToggleButtonDisableHistory;
    /**
     * Starts true and gates the success and failure toasts of every policy request sent from this
     * class.
     */
    private boolean notificateAboutChangingPolicy = true;
    private Button mButtonOneMessage;
    private Button mButtonTwoMessages;
    private Button mButtonThreeMessages;
    private ToggleButton mToggleButtonShowOnlyFewMessages;
    /**
     * Looked up on the whole activity rather than inside the drawer, and assigned once in the
     * constructor. The policy callbacks switch its icon to match the history toggle.
     */
    private final ImageButton mButtonShowHistory;
    private ToggleButton mToogleButtonP2P;
    private ToggleButton mToogleButtonP2PFile;
    private Button leaveGroupChatButton;
    private Button deleteGroupChatButton;
    private LinearLayout editGroupNameLayout;
    private Button mButtonDeleteHistory;
    private DrawerLayout mDrawerLayout;
    /**
     * Set to true by the leave listener before the leave or destroy request is sent, whatever the
     * outcome.
     */
    private boolean isleaveGroupChatButtonPressed;
    /**
     * The count picked on this screen; null until one is picked.
     */
    private String mSelectedMessagesCount;

    /**
     * Most views are looked up under layout_right_slider, but the delete-history button, the
     * show-history button and the drawer itself are looked up on the whole activity. This must run
     * after the activity's content view holds all these ids. Otherwise a lookup returns null and
     * the listener setup below throws a NullPointerException.
     */
    public RightSliderComponents(final ChatMessagesActivity pActivity) {
        activity = pActivity;
        View llRightSlider = activity.findViewById(R.id.layout_right_slider);
        mTvMenuName = (TextView) llRightSlider.findViewById(R.id.tv_menu_name);
        rightLayoutLine = (LinearLayout) llRightSlider.findViewById(R.id.right_layout_line_one);
        mTvGprs = llRightSlider.findViewById(R.id.id_gprs);
        rightLayoutLineTwo = (LinearLayout) llRightSlider.findViewById(R.id.right_layout_line_two);
        moneySendLl = (LinearLayout) llRightSlider.findViewById(R.id.right_layout_line_two_ll);
        securMakeLl = (LinearLayout) llRightSlider.findViewById(R.id.secur_make_ll);
        secureImageView = (ImageView) llRightSlider.findViewById(R.id.secure_iv);
        viewById = (TextView) llRightSlider.findViewById(R.id.secure_textview);
        mEditGroupNameEditText = (EditText) llRightSlider.findViewById(R.id.set_group_name_edit_text);
        mButtonCreateOrRenameGroup = (Button) llRightSlider.findViewById(R.id.bt_create_group);
        createGroupTextView = (TextView) llRightSlider.findViewById(R.id.create_group_text_view);
        mButtonAddContact = (Button) llRightSlider.findViewById(R.id.bt_add_group_opponents);
        ownerTextView = (TextView) llRightSlider.findViewById(R.id.tv_owner);
        mIvOwnerAvatar = (ImageView) llRightSlider.findViewById(R.id.group_user_avatar);
        mIvOwnerStatus = (ImageView) llRightSlider.findViewById(R.id.iv_owner_status);
        mTvOwnerStatus = (TextView) llRightSlider.findViewById(R.id.tv_owner_status);
        mGroupList = (ListView) llRightSlider.findViewById(R.id.lv_group_list);
        mToggleButtonReplaceNickname = (ToggleButton) llRightSlider.findViewById(R.id.toggle_bt_replace_nick_name);
        mToggleButtonDisableHistory = (ToggleButton) llRightSlider.findViewById(R.id.toggle_bt_disabled_history);
        mTvChangedNicknameNL = (TextView) llRightSlider.findViewById(R.id.changed_nickname_nl);
        mLlButtons = (LinearLayout) llRightSlider.findViewById(R.id.ll_buttons);
        mTvCountMessages = (TextView) llRightSlider.findViewById(R.id.number_of_messages);
        mButtonOneMessage = (Button) llRightSlider.findViewById(R.id.count_messages_button_first);
        mButtonTwoMessages = (Button) llRightSlider.findViewById(R.id.count_messages_button_second);
        mButtonThreeMessages = (Button) llRightSlider.findViewById(R.id.count_messages_button_third);
        mToggleButtonShowOnlyFewMessages = (ToggleButton) llRightSlider.findViewById(R.id.bt_show_few_messages);
        mToogleButtonP2P = (ToggleButton) llRightSlider.findViewById(R.id.bt_force_p2p);
        mToogleButtonP2PFile = (ToggleButton) llRightSlider.findViewById(R.id.bt_force_p2p_file);
        leaveGroupChatButton = (Button) llRightSlider.findViewById(R.id.bt_leave_group);
        deleteGroupChatButton = (Button) llRightSlider.findViewById(R.id.bt_delete_group);
        editGroupNameLayout = (LinearLayout) llRightSlider.findViewById(R.id.layout_name_group);
        mButtonDeleteHistory = (Button) pActivity.findViewById(R.id.bt_delete_history);
        mButtonShowHistory = (ImageButton) pActivity.findViewById(R.id.bt_show_history);
        voiceCallLl = (LinearLayout) llRightSlider.findViewById(R.id.voice_call_ll);
        videoCallLl = (LinearLayout) llRightSlider.findViewById(R.id.video_call_ll);
        // Group mode is read only once, here. The one-to-one sections are hidden, the owner,
        // leave, name and member-count rows are shown, and the create label reads rename. If
        // MainActivity's group flag changes later, this layout is not redone.
        if (MainActivity.isGroupDialog()) {
            activity.findViewById(R.id.right_layout_line_two).setVisibility(View.GONE);
            activity.findViewById(R.id.slider_nickname_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.lv_group_list_title).setVisibility(View.GONE);
            activity.findViewById(R.id.slider_history_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.hide_outgoing_messages_tv).setVisibility(View.GONE);
            activity.findViewById(R.id.slider_few_messages_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.slider_p2p_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.slider_leave_ll).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.slider_owner_ll).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.layout_name_group).setVisibility(View.VISIBLE);
            ((TextView)activity.findViewById(R.id.create_group_text_view)).setText(R.string.rename_group);
            activity.findViewById(R.id.slider_members_count_ll).setVisibility(View.VISIBLE);
            videoCallLl.setVisibility(View.GONE);
        }
        // The count label starts at the show-messages text plus the unlimited text. The
        // few-messages toggle restores this same text when it is unchecked.
        mTvCountMessages.setText(activity.getResources().getString(R.string.button_show_messages) + activity.getResources().getString(R.string.button_infinity));
        // videoCallListener, audioCallListener and secureButtonListener are instance field
        // initializers. Java runs those before this constructor body, so they are already non-null
        // when attached here.
        videoCallLl.setOnClickListener(videoCallListener);
        voiceCallLl.setOnClickListener(audioCallListener);
        securMakeLl.setOnClickListener(secureButtonListener);
        // This create listener stays only until resumeGroupData is called with a group, which
        // swaps in the rename listener.
        mButtonCreateOrRenameGroup.setOnClickListener(createGroupButtonListener());
        mToggleButtonDisableHistory.setOnClickListener(disableHistoryOnClickListener());
        mToggleButtonReplaceNickname.setOnClickListener(replaceNicknameOnClickListener());
        mToggleButtonShowOnlyFewMessages.setOnClickListener(new ToggleShowOnlyFewMessagesOnClickListener());
        mButtonAddContact.setOnClickListener(addGroupOpponentsListener());
        mButtonOneMessage.setOnClickListener(showOnlyFewMessagesOnClickListener());
        mButtonTwoMessages.setOnClickListener(showOnlyFewMessagesOnClickListener());
        mButtonThreeMessages.setOnClickListener(showOnlyFewMessagesOnClickListener());
        mButtonDeleteHistory.setOnClickListener(deleteHistoryOnClickListener());
        // The drawer is looked up last. The call and slider listeners read mDrawerLayout only when
        // clicked, which happens after the constructor has finished.
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.activity_chat_messages);

    }

    /**
     * Shows the given text as it is. Unlike the count buttons, this adds no show-messages prefix.
     */
    public void setCountMessages(final String pCount) {
        mTvCountMessages.setText(pCount);
    }

    public void setChangedNickName(final String pNewNick) {
        mTvChangedNicknameNL.setText(pNewNick);
    }

    public ListView getmGroupList() {
        return mGroupList;
    }

    /**
     * setChecked does not fire the toggle's OnClickListener, so this changes only the display and
     * sends no policy.
     */
    public void setHistoryTBStatus(final boolean isChecked) {
        mToggleButtonDisableHistory.setChecked(isChecked);
    }

    /**
     * Used to lock or unlock the history toggle, as the few-messages toggle does while a fixed
     * count is active.
     */
    public void setEnableHistory(final boolean isEnabled) {
        mToggleButtonDisableHistory.setEnabled(isEnabled);
    }

    /**
     * Each count button gets its own listener instance, and the button id picks the count, with 3
     * as the fallback for any other id. Example: the second button sets the label to the
     * show-messages text + "2", stores "2" in mSelectedMessagesCount, hides the buttons and sends
     * a policy with display count "2" and history disabled.
     */
    private View.OnClickListener showOnlyFewMessagesOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int messagesCount = 3;
                switch (v.getId()) {
                    case R.id.count_messages_button_first:
                        messagesCount = 1;
                        break;
                    case R.id.count_messages_button_second:
                        messagesCount = 2;
                        break;
                    case R.id.count_messages_button_third:
                        messagesCount = 3;
                        break;
                }
                mTvCountMessages.setVisibility(View.VISIBLE);
                mTvCountMessages.setText(SUMApplication.app().getResources().getString(R.string.button_show_messages) + String.valueOf(messagesCount));
                mLlButtons.setVisibility(View.GONE);
                mSelectedMessagesCount = String.valueOf(messagesCount);
                // The contact for the current login is not null-checked here, so it must exist
                // before a count is chosen.
                Contact myContact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin());
                Policy policy = new Policy();
                // Nickname masking is carried over from the cached policy, or false when none is
                // cached. The two P2P flags are sent as the strings "false".
                policy.setReplaceNickname(myContact.myPolicy != null && myContact.myPolicy.isReplaceNickname());
                policy.setForceP2PFiles("false");
                policy.setForceP2PMessages("false");
                // History is sent as disabled. This matches the history toggle, which was forced
                // on and locked when the few-messages toggle revealed these buttons.
                policy.setHistoryDisabled(true);
                policy.setDisplayMessages(String.valueOf(messagesCount));
                setShowOnlyFewMessagesPolicy(policy);
            }
        };
    }

    /**
     * The count picked on this screen, else the one in the stored policy, else "3".
     */
    private String getSelectedMessagesCount(Contact myContact) {
        if (mSelectedMessagesCount != null) {
            return mSelectedMessagesCount;
        }
        String stored = myContact != null && myContact.myPolicy != null ? myContact.myPolicy.getDisplayMessages() : null;
        // A stored "0" is treated as no limit and falls through to the default. Example: stored
        // "2" gives "2"; stored "0", a null policy or a null contact gives "3".
        return stored != null && !"0".equals(stored) ? stored : "3";
    }

    /**
     * Sends a policy built by the two few-messages flows. On success the policy is cached on the
     * chat's contact. The static history flag and the show-history icon are then set from the
     * history toggle's checked state, not from the policy itself, so callers must set that toggle
     * to agree with the policy before sending, as both flows do.
     */
    private void setShowOnlyFewMessagesPolicy(final Policy pPolicy) {
        SetPolicyRequest setPolicyRequest = new SetPolicyRequest();
        setPolicyRequest.setContactName(MainActivity.getContactsLogin());
        setPolicyRequest.setPolicy(pPolicy);
        final Policy policy = pPolicy;
        setPolicyRequest.setCallBack(new AbstractInvoker<SetPolicyResponse>() {
            @Override
            public void onSuccess(final SetPolicyResponse response) {
                // The contact is looked up again when the reply arrives and is not null-checked,
                // so it must still be in the account at that time.
                SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin()).myPolicy = policy;
                if (mToggleButtonDisableHistory.isChecked()) {
                    ChatMessagesActivity.setHistoryDisabled(true);
                    mButtonShowHistory.setImageResource(R.drawable.ic_show_history);
                } else {
                    ChatMessagesActivity.setHistoryDisabled(false);
                    mButtonShowHistory.setImageResource(R.drawable.ic_hide_history);
                }
                if (notificateAboutChangingPolicy) {
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.setPolicySuccessful));
                }
            }

            @Override
            public void onError(final SetPolicyResponse response) {
                if (notificateAboutChangingPolicy) {
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.setPolicyFailed));
                }
            }
        });
        // Policy changes go through the contacts client, while history deletion further down uses
        // the messages client.
        setPolicyRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
    }

    /**
     * ToggleButton flips its checked state before its OnClickListener runs, so isChecked() is the
     * state the user just chose. A null contact is tolerated here. The history flag comes from the
     * cached policy when present (otherwise Policy's own default), and the display count follows
     * the few-messages toggle.
     */
    public View.OnClickListener replaceNicknameOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Contact myContact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin());
                final Policy policy = new Policy();
                String name = SUMApplication.app().getAccountManager().getCurrentAccount().getProfile().getNickname();
                String newNickName = "";
                if (myContact != null && myContact.myPolicy != null) {
                    policy.setHistoryDisabled(myContact.myPolicy.isHistoryDisabled());
                }
                policy.setReplaceNickname(mToggleButtonReplaceNickname.isChecked());
                if (mToggleButtonReplaceNickname.isChecked()) {
                    // Example: "Alice" becomes "A*****e". A one-letter "A" becomes "A*****A",
                    // because both substrings are "A". A null or empty nickname leaves the masked
                    // part empty.
                    if (name != null && !name.isEmpty()) {
                        // keep only the first and last characters of the nickname visible
                        newNickName = name.substring(0, 1) + "*****" + name.substring(name.length() - 1);
                    }
                    mTvChangedNicknameNL.setText(SUMApplication.app().getResources().getString(R.string.changed_nickname) + " " + newNickName);
                } else {
                    // String concatenation turns a null nickname into the text "null" in this
                    // label.
                    mTvChangedNicknameNL.setText(SUMApplication.app().getResources().getString(R.string.initial_nickname) + " " + name);
                }
                if (mToggleButtonShowOnlyFewMessages.isChecked()) {
                    // This sends the last picked count whenever the few-messages toggle is on.
                    // "0" is the value sent together with the infinity label
                    // elsewhere in this class.
                    policy.setDisplayMessages(getSelectedMessagesCount(myContact));
                } else {
                    policy.setDisplayMessages("0");
                }
                policy.setForceP2PFiles("false");
                policy.setForceP2PMessages("false");
                SetPolicyRequest setPolicyRequest = new SetPolicyRequest();
                setPolicyRequest.setContactName(MainActivity.getContactsLogin());
                setPolicyRequest.setPolicy(policy);
                setPolicyRequest.setCallBack(new AbstractInvoker<SetPolicyResponse>() {
                    @Override
                    public void onSuccess(final SetPolicyResponse response) {
                        // The whole myPolicy object is replaced, so later listeners read this
                        // request's nickname, history and count values from it.
                        SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin()).myPolicy = policy;
                        if (notificateAboutChangingPolicy) {
                            SToast.showFast(SUMApplication.app().getResources().getString(R.string.setPolicySuccessful));
                        }
                    }

                    @Override
                    public void onError(final SetPolicyResponse response) {
                        if (notificateAboutChangingPolicy) {
                            SToast.showFast(SUMApplication.app().getResources().getString(R.string.setPolicyFailed));
                        }
                        // On failure the nickname toggle goes back. The label set above keeps its
                        // new text.
                        mToggleButtonReplaceNickname.setChecked(!mToggleButtonReplaceNickname.isChecked());
                    }
                });
                setPolicyRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            }
        };
    }

    /**
     * Builds the full policy from three parts: the history toggle's new checked state, the cached
     * nickname choice (false when no policy is cached) and the display count rule shared with the
     * nickname listener. The contact for the current login must be non-null, since its myPolicy is
     * read directly.
     */
    public View.OnClickListener disableHistoryOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Contact myContact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin());
                final Policy policy = new Policy();
                policy.setHistoryDisabled(mToggleButtonDisableHistory.isChecked());
                if (myContact.myPolicy == null) {
                    policy.setReplaceNickname(false);
                } else {
                    policy.setReplaceNickname(myContact.myPolicy.isReplaceNickname());
                }
                if (mToggleButtonShowOnlyFewMessages.isChecked()) {
                    policy.setDisplayMessages(getSelectedMessagesCount(myContact));
                } else {
                    policy.setDisplayMessages("0");
                }
                policy.setForceP2PFiles("false");
                policy.setForceP2PMessages("false");
                SetPolicyRequest setPolicyRequest = new SetPolicyRequest();
                setPolicyRequest.setContactName(MainActivity.getContactsLogin());
                setPolicyRequest.setPolicy(policy);
                setPolicyRequest.setCallBack(new AbstractInvoker<SetPolicyResponse>() {
                    @Override
                    public void onSuccess(final SetPolicyResponse response) {
                        // On success the cached myPolicy is replaced and only the history flag is
                        // copied into the contact's policy field. The static history flag and the
                        // show-history icon then follow the toggle.
                        SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin()).myPolicy = policy;
                        SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin()).policy.setHistoryDisabled(policy.isHistoryDisabled());
                        Log.d("PolicyTest", "RightSlider 502 myPolicy: " + policy.isHistoryDisabled());
                        if (mToggleButtonDisableHistory.isChecked()) {
                            ChatMessagesActivity.setHistoryDisabled(true);
                            mButtonShowHistory.setImageResource(R.drawable.ic_show_history);
                        } else {
                            ChatMessagesActivity.setHistoryDisabled(false);
                            mButtonShowHistory.setImageResource(R.drawable.ic_hide_history);
                        }
                        if (notificateAboutChangingPolicy) {
                            SToast.showFast(SUMApplication.app().getResources().getString(R.string.setPolicySuccessful));
                        }
                    }

                    @Override
                    public void onError(final SetPolicyResponse response) {
                        if (notificateAboutChangingPolicy) {
                            SToast.showFast(SUMApplication.app().getString(R.string.setPolicyFailed));
                        }
                    }
                });
                setPolicyRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            }
        };
    }

    /**
     * Fills the group name field, which the rename listener later reads as the new room name.
     */
    public void setRoomName(String roomName) {
        mEditGroupNameEditText.setText(roomName);
    }

    /**
     * Clears the slider flag, so resumeSlider may close the drawer when the activity resumes. With
     * a verified key and a current opponent, crypto mode is switched on for that opponent and the
     * activity restarts through onRestartMy. Otherwise the key setup screen opens. In both
     * branches the shown message list is emptied and the adapter notified.
     */
    View.OnClickListener secureButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setIsOpenedSlider(false);
            if (SUMApplication.app().getAccountManager().getCurrentAccount().isKeyVerified() && Opponents.getOpponent() != null) {
                Opponents.getOpponent().setCryptoModeEnabled(true);
                activity.onRestartMy();
            } else {
                Intent intent = new Intent(activity, KeySetupActivity.class);
                activity.startActivity(intent);
            }
            activity.getDisplayList().clear();
            activity.getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Without network only a toast shows. When the account manager holds an account under the
     * chat's login, nothing happens. Otherwise the drawer closes and the call screen starts after
     * 120 ms through a Handler bound to the clicking thread's looper.
     */
    View.OnClickListener videoCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
                SToast.showFast(SUMApplication.app().getResources().getString(R.string.no_internet));
            } else if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null) {
                final Intent intent = VideoCall.getOutIntent(MainActivity.getContactsLogin());
                mDrawerLayout.closeDrawer(Gravity.END);
                mDrawerLayout.setFocusable(false);
                Handler handler = new Handler();
                // start the call once the drawer has started closing
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                }, 120L);
            }
        }
    };

    /**
     * Uses the same network and account gate and the same 120 ms delayed start as the video
     * listener. getClass() here yields the anonymous listener's own class, which is what is passed
     * to the intent builder.
     */
    View.OnClickListener audioCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
                SToast.showFast(SUMApplication.app().getResources().getString(R.string.no_internet));
            } else if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null) {
                final Intent intent = AudioCallActivity.getOutIntent(MainActivity.getContactsLogin(), getClass());
                // In a group chat, the room id from the account's group entry under the chat login
                // is added as GROUP_ROOM_ID. If no group is found, the extra is left out.
                if (MainActivity.isGroupDialog()) {
                    Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                    Optional<GroupData> opGroup = Optional.fromNullable(account.getGroup(MainActivity.getContactsLogin()));
                    if (opGroup.isPresent()) {
                        intent.putExtra("GROUP_ROOM_ID", opGroup.get().getRoomID());
                    }
                }
                mDrawerLayout.closeDrawer(Gravity.END);
                mDrawerLayout.setFocusable(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                }, 120L);
            }
        }
    };

    /**
     * Hides the encryption row while fake PIN mode is active and shows it otherwise.
     * resumeSecureLinearLayout sets the same row by other rules, so whichever is called last
     * decides.
     */
    public void checkFakePin() {
        if (SUMApplication.app().getAccountManager().getCurrentAccount().isFakeActivated()) {
            securMakeLl.setVisibility(View.GONE);
        } else {
            securMakeLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In a one-to-one chat the row shows only for a known contact marked encrypted, and a missing
     * contact hides it. In a group chat the static crypto flag decides.
     */
    public void resumeSecureLinearLayout() {
        if (!MainActivity.isGroupDialog()) {
            Optional<Contact> opContact = Optional.fromNullable(SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin()));
            if (opContact.isPresent() && opContact.get().isEncrypted()) {
                securMakeLl.setVisibility(View.VISIBLE);
            } else {
                securMakeLl.setVisibility(View.GONE);
            }
        } else {
            securMakeLl.setVisibility(MainActivity.isCryptoModeEnabled ? View.VISIBLE : View.GONE);
            Log.d(TAG, "cryptomod:" + MainActivity.isCryptoModeEnabled);
        }
    }

    /**
     * Hides the call row, the group, nickname, history, few-messages and P2P sections and the
     * delete-history button, and disables adding contacts. No code in this class shows them again.
     */
    public void blockButtonsForSafeUM() {
        rightLayoutLineGone();
        mButtonAddContact.setEnabled(false);
        createGroupTextView.setVisibility(View.GONE);
        mGroupList.setVisibility(View.GONE);
        activity.findViewById(R.id.id_group_list_ll).setVisibility(View.GONE);
        activity.findViewById(R.id.slider_nickname_ll).setVisibility(View.GONE);
        activity.findViewById(R.id.lv_group_list_title).setVisibility(View.GONE);
        activity.findViewById(R.id.slider_history_ll).setVisibility(View.GONE);
        activity.findViewById(R.id.hide_outgoing_messages_tv).setVisibility(View.GONE);
        activity.findViewById(R.id.slider_few_messages_ll).setVisibility(View.GONE);
        activity.findViewById(R.id.slider_p2p_ll).setVisibility(View.GONE);
        mButtonDeleteHistory.setVisibility(View.GONE);
    }

    /**
     * Logins longer than 22 characters switch the title to a single-line marquee: 23 characters
     * scroll, 22 do not. A TextView marquee runs only while the view is selected, which is why
     * setSelected(true) is called. A shorter name leaves any earlier marquee settings in place.
     */
    public void chatMenuNameShow() {
        mTvMenuName.setText(MainActivity.getContactsLogin());
        if (MainActivity.getContactsLogin().length() > 22) {
            mTvMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            mTvMenuName.setSelected(true);
            mTvMenuName.setSingleLine(true);
        }
    }

    public void rightLayoutLineGone() {
        rightLayoutLine.setVisibility(View.GONE);
    }

    public void rightLayoutLineShow() {
        rightLayoutLine.setVisibility(View.VISIBLE);
    }

    /**
     * A connection that InternetUtils.isConnectedFast rejects disables the video row and shows the
     * mobile-data marker, and a fast one reverses both. The audio row is not touched.
     */
    public void initVideoCallButtom() {
        if (!InternetUtils.isConnectedFast(SUMApplication.app())) {
            videoCallLl.setEnabled(false);
            mTvGprs.setVisibility(View.VISIBLE);
        } else {
            videoCallLl.setEnabled(true);
            mTvGprs.setVisibility(View.GONE);
        }
    }

    public void rightLayouLineTwoShow() {
        rightLayoutLineTwo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the lock image and the encrypted text, and disables the row so it cannot be tapped
     * again. The text view is found through the activity here, while showCryptoView uses the
     * cached field for the same id.
     */
    public void showEnabledSecurity() {
        if (secureImageView != null) {
            secureImageView.setImageResource(R.drawable.ic_menu_lock_s_default);
            ((TextView) activity.findViewById(R.id.secure_textview)).setText(activity.getResources().getString(R.string.encrypted));
            securMakeLl.setEnabled(false);
        }
    }

    /**
     * Does the same as showEnabledSecurity, but only for an existing opponent with crypto mode on.
     * Otherwise the row is left as it is, not switched back.
     */
    public void showCryptoView(Opponents.Opponent opponent) {
        if (opponent != null && opponent.isCryptoModeEnabled() && secureImageView != null) {
            secureImageView.setImageResource(R.drawable.ic_menu_lock_s_default);
            viewById.setText(activity.getResources().getString(R.string.encrypted));
            securMakeLl.setEnabled(false);
        }
    }

    public void showGroupNameLayout() {
        editGroupNameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the label text; the button's listener is swapped separately in resumeGroupData.
     */
    public void showCreateGroupTextView() {
        createGroupTextView.setText(R.string.rename_group);
    }

    /**
     * Sends the name field's current text as the new name of this group's room, and hides the soft
     * keyboard first. GroupRenameInvoker handles the reply and receives the new name, the room id,
     * the top panel's recipient name view, this drawer's title view and the activity. An empty
     * field is sent as is.
     */
    public View.OnClickListener renameGroupOnClickListener(final GroupData tempGroupData) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String newRoomName = mEditGroupNameEditText.getText().toString();
                final String roomId = tempGroupData.getRoomID();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditGroupNameEditText.getWindowToken(), 0);
                RenameGroupRequest renameGroupRequest = new RenameGroupRequest();
                renameGroupRequest.setRoomID(roomId);
                renameGroupRequest.setRoomName(newRoomName);
                renameGroupRequest.setCallBack(new GroupRenameInvoker(newRoomName,roomId,activity.topPanelComponents.getmTvRecepientName(), mTvMenuName, activity){});
                renameGroupRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            }
        };
    }

    public void setIsleaveGroupChatButtonPressed(boolean isleaveGroupChatButtonPressed) {
        this.isleaveGroupChatButtonPressed = isleaveGroupChatButtonPressed;
    }

    /**
     * Deletion is refused with a toast while the group is still enabled. Leaving or destroying the
     * room first disables it. Example: after a successful leave the delete button shows, and
     * tapping it sends DeleteGroupRequest. On success the room is removed from the groups buffer
     * by room id, the update action is broadcast and the chat closes.
     */
    private View.OnClickListener deleteGroupOnClickListener(final GroupData tempGroupData) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (tempGroupData.isEnabled()) {
                    SToast.showFast(activity.getResources().getString(R.string.leave_group_before_deleting));
                } else {
                    DeleteGroupRequest deleteGroupRequest = new DeleteGroupRequest();
                    deleteGroupRequest.setRoomID(tempGroupData.getRoomID());
                    deleteGroupRequest.setCallBack(new AbstractInvoker<DeleteGroupResponse>() {
                        @Override
                        public void onSuccess(final DeleteGroupResponse response) {
                            Log.d("DeleteGroup", "success response: " + response);
                            SUMApplication.app().getAccountManager().getCurrentAccount().getGroupsBuffer().remove(tempGroupData.getRoomID());
                            Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                            activity.sendBroadcast(intentUpdateMessages);
                            activity.onBackPressed();
                        }

                        @Override
                        public void onError(final DeleteGroupResponse response) {
                            Log.d("DeleteGroup", "error response: " + response);
                            SToast.showFast(activity.getResources().getString(R.string.setPolicyFailed));
                        }
                    });
                    deleteGroupRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                    Log.d("DeleteGroup", "delete request: " + deleteGroupRequest.toString());
                }
            }
        };
    }

    /**
     * Login and owner are compared exactly. The owner destroys the room; anyone else leaves it.
     * Both successes disable the cached group and swap leave for delete. Only destroy also closes
     * the chat. Leave instead removes the current login from the members and keeps the screen
     * open, and a failed leave is only logged.
     */
    private View.OnClickListener leaveGroupOnClickListener(final GroupData tempGroupData) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setIsleaveGroupChatButtonPressed(true);
                if (tempGroupData.getOwner().contentEquals(SUMApplication.app().getCurrentAccount().getLogin())) {
                    DestroyRoomRequest destroyGroupRequest = new DestroyRoomRequest();
                    destroyGroupRequest.setRoomID(tempGroupData.getRoomID());
                    destroyGroupRequest.setCallBack(new AbstractInvoker<DestroyRoomResponse>() {
                        @Override
                        public void onSuccess(final DestroyRoomResponse response) {
                            deleteGroupChatButton.setVisibility(View.VISIBLE);
                            leaveGroupChatButton.setVisibility(View.GONE);
                            SUMApplication.app().getCurrentAccount().getGroup(tempGroupData.getRoomID()).setEnabled(false);
                            Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                            activity.sendBroadcast(intentUpdateMessages);
                            activity.onBackPressed();
                        }

                        @Override
                        public void onError(final DestroyRoomResponse response) {
                            SToast.showFast(activity.getResources().getString(R.string.setPolicyFailed));
                        }
                    });
                    destroyGroupRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                } else {
                    LeaveGroupRequest leaveGroupRequest = new LeaveGroupRequest();
                    leaveGroupRequest.setRoomID(tempGroupData.getRoomID());
                    leaveGroupRequest.setCallBack(new AbstractInvoker<LeaveGroupResponse>() {
                        @Override
                        public void onSuccess(final LeaveGroupResponse response) {
                            Log.d("DeleteGroup", "leave success: " + response);
                            leaveGroupChatButton.setVisibility(View.GONE);
                            deleteGroupChatButton.setVisibility(View.VISIBLE);
                            // The group is fetched again from the account when the reply arrives,
                            // so it must still be in the groups buffer, or the next line throws.
                            GroupData group = SUMApplication.app().getCurrentAccount().getGroup(tempGroupData.getRoomID());
                            group.setEnabled(false);
                            group.removeUser(SUMApplication.app().getCurrentAccount().getLogin());
                            Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                            activity.sendBroadcast(intentUpdateMessages);
                        }

                        @Override
                        public void onError(final LeaveGroupResponse response) {
                            Log.d("DeleteGroup", "leave error: " + response);
                        }
                    });
                    leaveGroupRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                    Log.d("DeleteGroup", "leave request: " + leaveGroupRequest.toString());
                }
            }
        };
    }

    /**
     * The crypto flag is read once at tap time and captured by the callbacks. This way the buffer
     * cleared on success is the one of the mode the request named, even if the static flag changes
     * meanwhile. Each branch clears only that mode's local buffer and then refreshes the chat
     * through chatUpdater.
     */
    private View.OnClickListener deleteHistoryOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCrypto = MainActivity.isCryptoModeEnabled;
                if (!MainActivity.isGroupDialog()){
                    String username = MainActivity.getContactsLogin();
                    DeleteHistoryRequest deleteHistoryRequest = new DeleteHistoryRequest();
                    deleteHistoryRequest.setContact(username);
                    deleteHistoryRequest.setParameters(DeleteHistoryRequest.Struct.ENCRYPTED, String.valueOf(isCrypto));
                    deleteHistoryRequest.setCallBack(new AbstractInvoker<DeleteHistoryResponse>() {
                        @Override
                        public void onSuccess(final DeleteHistoryResponse response) {
                            super.onSuccess(response);
                            if (isCrypto){
                                SUMApplication.app().getAccountManager().getCurrentAccount().getMessagesCryptoBuffer(username).clear();
                            }else {
                                SUMApplication.app().getAccountManager().getCurrentAccount().getMessagesBuffer(username).clear();
                            }
                            activity.chatUpdater.updateMessages();
                            SToast.showFast(activity.getString(R.string.success_delete_history));
                        }

                        @Override
                        public void onError(final DeleteHistoryResponse response) {
                            super.onError(response);
                            SToast.showFast(activity.getString(R.string.setPolicyFailed));
                        }
                    });
                    deleteHistoryRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
                }else {
                    // In group mode the chat login holds the room id; createGroupButtonListener
                    // sets it that way from the create response.
                    String roomid = MainActivity.getContactsLogin();
                    DeleteGroupHistoryRequest deleteGroupHistoryRequest = new DeleteGroupHistoryRequest();
                    deleteGroupHistoryRequest.setRoomID(MainActivity.getContactsLogin());
                    // The group request reuses the one-to-one request's ENCRYPTED parameter key.
                    deleteGroupHistoryRequest.setParameters(DeleteHistoryRequest.Struct.ENCRYPTED, String.valueOf(isCrypto));
                    deleteGroupHistoryRequest.setCallBack(new AbstractInvoker<DeleteGroupHistoryResponse>() {
                        @Override
                        public void onSuccess(final DeleteGroupHistoryResponse response) {
                            super.onSuccess(response);
                            if (isCrypto){
                                SUMApplication.app().getAccountManager().getCurrentAccount().getMessagesCryptoBuffer(roomid).clear();
                            }else {
                                SUMApplication.app().getAccountManager().getCurrentAccount().getMessagesBuffer(roomid).clear();
                            }
                            activity.chatUpdater.updateMessages();
                            SToast.showFast(activity.getString(R.string.success_delete_history));
                        }

                        @Override
                        public void onError(final DeleteGroupHistoryResponse response) {
                            super.onError(response);
                            SToast.showFast(activity.getString(R.string.setPolicyFailed));
                        }
                    });
                    deleteGroupHistoryRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
                }
            }
        };
    }

    /**
     * Applies a group's data to the drawer, and a null group does nothing. The rename, leave and
     * delete buttons are bound to the group passed here, and the rename binding replaces the
     * constructor's create listener. A disabled group turns read-only. An encrypted one gets the
     * crypto top panel, the verified lock icon and the locked security row.
     */
    public void resumeGroupData(final GroupData tempGroupData) {
        if (tempGroupData != null) {
            mTvMenuName.setText(tempGroupData.getRoomName());
            if (tempGroupData.getRoomName().length() > 22) {
                mTvMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mTvMenuName.setSelected(true);
                mTvMenuName.setSingleLine(true);
            }
            if(!tempGroupData.isEnabled()){
                activity.rightSliderComponents.setReadOnly(tempGroupData, activity);
            }
            if(tempGroupData.isEncrypted()){
                activity.topPanelComponents.setBackGroundCryptoView();
                ((ImageView)activity.findViewById(R.id.menu_in_messages_bt)).setImageResource(R.drawable.ic_lock_in_verified);
                rightLayouLineTwoShow();
                showEnabledSecurity();
            }
            mButtonCreateOrRenameGroup.setOnClickListener(renameGroupOnClickListener(tempGroupData));
            leaveGroupChatButton.setOnClickListener(leaveGroupOnClickListener(tempGroupData));
            deleteGroupChatButton.setOnClickListener(deleteGroupOnClickListener(tempGroupData));
            ownerTextView.setText(tempGroupData.getOwner());
            Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
            Contact owner = account.getContact(tempGroupData.getOwner());
            // Owner avatar and status come from the owner's contact when it is known. If the
            // current user is the owner, the account's own avatar and connection status replace
            // them. Both cases set the status text to the online message. When neither applies,
            // the owner views keep their previous content.
            if(owner != null) {
                mIvOwnerAvatar.setImageDrawable(owner.getAvatar());
                mIvOwnerStatus.setImageResource(owner.getStatusImageResource());
                mTvOwnerStatus.setText(R.string.online_message);
            }
            if (SUMApplication.app().getAccountManager().getCurrentAccount().getLogin().equals(tempGroupData.getOwner())) {
                mIvOwnerAvatar.setImageDrawable(SUMApplication.app().getAccountManager().getCurrentAccount().getAvatar());
                mIvOwnerStatus.setImageResource(Utils.getStatusImage(SUMApplication.app().getAccountManager().getCurrentAccount().getConnectionStatus()));
                mTvOwnerStatus.setText(R.string.online_message);
            }
        }
    }

    /**
     * Set to true before the contact picker opens from the drawer, and cleared by the secure
     * button and by resumeSlider. While it is true, resumeSlider leaves the drawer open.
     */
    private boolean isOpenedSlider;

    public boolean isOpenedSlider() {
        return isOpenedSlider;
    }

    public void setIsOpenedSlider(final boolean pIsOpenedSlider) {
        this.isOpenedSlider = pIsOpenedSlider;
    }

    public void resumeSlider() {
        // This acts only when the drawer is open and the slider flag is false. It then closes
        // the drawer and clears focus.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END) && !isOpenedSlider()) {
            mDrawerLayout.closeDrawer(Gravity.END);
            mDrawerLayout.setFocusable(false);
            setIsOpenedSlider(false);
        }
    }

    /**
     * Opens or closes the end-side drawer. The message keyboard is hidden only when opening.
     */
    private View.OnClickListener sliderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
                activity.messagesComponents.hideKeyboard();
                mDrawerLayout.openDrawer(Gravity.END);
            } else {
                mDrawerLayout.closeDrawer(Gravity.END);
            }
        }
    };

    /**
     * Returns the single shared instance, so every view given it toggles the same drawer.
     */
    public View.OnClickListener getSliderListener() {
        return sliderListener;
    }

    /**
     * The contact picker opens only when the contacts buffer has more than two entries, that is
     * three or more. Opening it sets the slider flag, so the drawer stays open on return. With two
     * or fewer entries, a notice dialog of height 300 shows instead.
     */
    public View.OnClickListener addGroupOpponentsListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SUMApplication.app().getAccountManager().getCurrentAccount().getContactsController().getContactsBuffer().size() > 2) {
                    setIsOpenedSlider(true);
                    Intent intentActivity = new Intent(activity, GroupContactsPickerActivity.class);
                    activity.startActivity(intentActivity);
                } else {
                    String dialogTitle = SUMApplication.app().getResources().getString(R.string.create_group_message);
                    String dialogMessage = SUMApplication.app().getResources().getString(R.string.too_few_contacts);
                    OkDialog okDialog = new OkDialog(activity, dialogTitle, dialogMessage);
                    okDialog.setHeight(300);
                    okDialog.show();
                }
            }
        };
    }

    /**
     * Sends the name field's text as the room name, with activity.contactsList as the members.
     * getText() is only checked for null, so an empty name is sent too. The button stays disabled
     * until an error or a timeout re-enables it, which blocks repeat requests. The group is marked
     * encrypted only when the current opponent has crypto mode on and the account key is verified.
     */
    public View.OnClickListener createGroupButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditGroupNameEditText.getText() != null) {
                    mButtonCreateOrRenameGroup.setEnabled(false);
                    final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                    String roomName = mEditGroupNameEditText.getText().toString();
                    CreateGroup createGroupRequest = new CreateGroup(roomName, activity.contactsList);
                    Opponents.Opponent opponent = Opponents.getOpponent();
                    if (opponent != null && opponent.isCryptoModeEnabled() && account.isKeyVerified()) {
                        createGroupRequest.setEncrypted(true);
                    }
                    createGroupRequest.setCallBack(new AbstractInvoker<CreateGroupResponse>() {
                        @Override
                        public void onSuccess(final CreateGroupResponse response) {
                            MainActivity.setGroupDialog(true);
                            MainActivity.setContactsLogin(response.getRoomId());
                            MainActivity.isContactEnrypted = false;
                            MainActivity.setContactsNick(mEditGroupNameEditText.getText().toString());
                            GetGroupChatsRequest getGroupsRequest = new GetGroupChatsRequest();
                            getGroupsRequest.setCallBack(new AbstractInvoker<GetGroupChatsResponse>() {
                                @Override
                                public void onSuccess(final GetGroupChatsResponse response) {
                                    Log.d("groupTest1", "961: " + account.getGroupsBuffer().size());
                                    // The buffer is cleared and refilled from the response, so
                                    // groups the server no longer lists are dropped locally.
                                    account.getGroupsBuffer().clear();
                                    account.getGroupsBuffer().putAll(response.getGroupData(account));
                                    Log.d("groupTest1", "963: " + account.getGroupsBuffer().size());
                                    Intent intent = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                                    SUMApplication.app().sendBroadcast(intent);
                                    // Finishing this activity and starting ChatMessagesActivity
                                    // with CLEAR_TOP gives a fresh instance, which reads the
                                    // static group state set above.
                                    activity.finish();
                                    Intent intent2 = new Intent(activity, ChatMessagesActivity.class);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent2);
                                }

                                @Override
                                public void onError(final GetGroupChatsResponse response) {
                                    Utils.writeLog("error: " + getClass() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "\r\n" + response);
                                }
                            });
                            getGroupsRequest.execute(account.getConnections().getContactsClient());
                        }

                        @Override
                        public void onError(CreateGroupResponse response) {
                            Log.d("groupTest", "OnERROR" + response);
                            mButtonCreateOrRenameGroup.setEnabled(true);
                        }

                        @Override
                        public void onResponseTimeOut(AbstractJMessage request) {
                            // A timeout posts the re-enable to the UI thread through
                            // runOnUiThread.
                            if(activity != null){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mButtonCreateOrRenameGroup.setEnabled(true);
                                    }
                                });
                            }
                        }
                    });
                    createGroupRequest.execute(account.getConnections().getContactsClient());
                }
            }
        };
    }

    public void setShowFewMessages(final boolean isShowOnlyFewMessagesEnabled) {
    }

    /**
     * setChecked does not fire the click listener, so this shows the cached choice without sending
     * a policy.
     */
    public void setReplaceNickname(final boolean replaceNickname) {
        mToggleButtonReplaceNickname.setChecked(replaceNickname);
    }

    /**
     * Marks the group disabled and locks message entry, file sending and the member list. The
     * owner gets the delete button, and a current member gets the leave button. Anyone else, for
     * example after leaving, gets the delete button. The activity passed in is used for the input
     * fields, while the two buttons belong to this instance.
     */
    public void setReadOnly(GroupData groupData, ChatMessagesActivity activity) {
        groupData.setEnabled(false);
        activity.messagesComponents.setEditFieldEnabled(false);
        activity.fileComponents.setSendFileEnabled(false);
        if (SUMApplication.app().getAccountManager().getCurrentAccount().getLogin().contentEquals(groupData.getOwner())) {
            leaveGroupChatButton.setVisibility(View.GONE);
            deleteGroupChatButton.setVisibility(View.VISIBLE);
        } else if (groupData.isContainMember(SUMApplication.app().getAccountManager().getCurrentAccount().getLogin())) {
            leaveGroupChatButton.setVisibility(View.VISIBLE);
            deleteGroupChatButton.setVisibility(View.GONE);
        } else {
            leaveGroupChatButton.setVisibility(View.GONE);
            deleteGroupChatButton.setVisibility(View.VISIBLE);
        }
        mGroupList.setEnabled(false);
        activity.topPanelComponents.statusMessageShow();
    }

    /**
     * Group chats hide the call row. In a one-to-one chat, a login containing the marker string
     * checked here gets the whole drawer blocked by the blocking method above, which also hides
     * the call row. Any other login shows the row.
     */
    public void invalidateCallsStripe(boolean pIsGroup) {
        if (pIsGroup) {
            rightLayoutLineGone();
        } else {
            if (MainActivity.getContactsLogin().contains("SafeUM")) blockButtonsForSafeUM();
            else rightLayoutLineShow();
        }
    }

    /**
     * Checking this toggle sends no request; it only reveals the count buttons and forces the
     * history toggle on and locked. The policy is sent once a count is picked. Unchecking sends a
     * request at once, with history enabled and display count "0". This needs the contact for the
     * current login to be non-null.
     */
    private final class ToggleShowOnlyFewMessagesOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mToggleButtonShowOnlyFewMessages.isChecked()) {
                // INVISIBLE keeps the label's space in the layout while the count buttons show.
                // The unchecked branch hides the buttons with GONE instead.
                mTvCountMessages.setVisibility(View.INVISIBLE);
                mLlButtons.setVisibility(View.VISIBLE);
                mToggleButtonDisableHistory.setChecked(true);
                mToggleButtonDisableHistory.setEnabled(false);
            } else {
                mTvCountMessages.setVisibility(View.VISIBLE);
                // Restores the unlimited label that the constructor first set.
                mTvCountMessages.setText(SUMApplication.app().getResources().getString(R.string.button_show_messages) + SUMApplication.app().getResources().getString(R.string.button_infinity));
                mLlButtons.setVisibility(View.GONE);
                mToggleButtonDisableHistory.setChecked(false);
                mToggleButtonDisableHistory.setEnabled(true);
                Contact myContact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin());
                Policy policy = new Policy();
                // Only the nickname choice is kept from the cached policy. This request sends
                // history enabled and display count "0", matching the history toggle unlocked just
                // above.
                policy.setReplaceNickname(myContact.myPolicy != null && myContact.myPolicy.isReplaceNickname());
                policy.setForceP2PFiles("false");
                policy.setForceP2PMessages("false");
                policy.setHistoryDisabled(false);
                policy.setDisplayMessages("0");
                setShowOnlyFewMessagesPolicy(policy);
            }
        }
    }
}
