/*
 * Shows the profile of one contact of the current account and lets the user chat, start a secure
 * chat, make audio or video calls, block or unblock, delete, rename, or call a displayed phone
 * number. onCreate reads the contact login from the saved state or the launch intent and looks the
 * Contact up in the current account. It then binds the views, attaches a listener to each button
 * and sets visibility from the contact's data. Most actions first pass through checkContact, which
 * shows a dialog and closes the screen when the contact is gone. Block, unblock, delete and rename
 * go to the server as requests with AbstractInvoker callbacks, which update the stored contact and
 * broadcast update actions. A broadcast receiver and onResume keep the status row current, and
 * onResume re-enables the call buttons after three seconds.
 */
package im.sum.viewer.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.InternetUtils;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.api.contact.contactlist.BlockContactRequest;
import im.sum.data_types.api.contact.contactlist.BlockContactResponse;
import im.sum.data_types.api.contact.contactlist.DeleteContactRequest;
import im.sum.data_types.api.contact.contactlist.DeleteContactResponse;
import im.sum.data_types.api.contact.contactlist.RenameRequest;
import im.sum.data_types.api.contact.contactlist.RenameResponse;
import im.sum.data_types.api.contact.contactlist.UnBlockContactRequest;
import im.sum.data_types.api.contact.contactlist.UnBlockContactResponse;
import im.sum.p2p.CallItem;
import im.sum.static_data.KeyboardUtils;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.dialogs.YesNoDialog;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.settings.keysetup.KeySetupActivity;

import java.util.List;

public class ProfileAuthActivity extends BaseActivity {

    /**
     * Action the status receiver registers for; any broadcast with this action makes the screen
     * redraw the contact's status icon and text.
     */
    public static String BROADCAST_ACTION = "im.sum.chat.Contact";
    /**
     * Key for the contact login, used both as the launch intent extra and in the saved instance
     * state.
     */
    private static String CONTACT_NAME = "auth_contact_item";
    /**
     * The view fields below are filled by ButterKnife.bind in onCreate and must not be read before
     * that call. They are package-private because a ButterKnife binder in this package assigns
     * them directly.
     */
    @BindView(R.id.chat)
    Button mChat;
    @BindView(R.id.audio_call)
    Button mAudioCall;
    @BindView(R.id.video_call)
    Button mVideoCall;
    @BindView(R.id.btn_secure_chat)
    Button mBtnSecureChat;
    @BindView(R.id.block)
    Button mBlock;
    @BindView(R.id.delete)
    Button mDelete;
    @BindView(R.id.send_file)
    Button mSendFile;
    @BindView(R.id.btn_rename)
    Button mBtnRename;
    @BindView(R.id.rl_added_for_safeUM)
    RelativeLayout mRlAddedForSafeUM;
    @BindView(R.id.ll_chat)
    LinearLayout mLlChat;
    @BindView(R.id.ll_secure_chat)
    LinearLayout mLlSecureChat;
    @BindView(R.id.ll_audio_call)
    LinearLayout mLlAudioCall;
    @BindView(R.id.ll_video_call)
    LinearLayout mLlVideoCall;
    @BindView(R.id.ll_all_deleted_for_safeUM)
    LinearLayout mLlAllDeletedForSafeUM;
    @BindView(R.id.iv_phone_icon)
    ImageView mIvPhoneIcon;
    @BindView(R.id.tv_phone_number)
    TextView mTvPhoneNumber;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.tv_gprs)
    TextView mTvGprs;
    @BindView(R.id.iv_avatar)
    ImageView mIvAvatar;
    @BindView(R.id.iv_status)
    ImageView ivStatus;
    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.tv_contact_login)
    TextView contactLoginTextView;
    @BindView(R.id.tv_audio_call)
    TextView mTvAudioCall;
    @BindView(R.id.tv_video_call)
    TextView mTvVideoCall;
    @BindView(R.id.tv_sum_out_number)
    TextView mTvSumOutNumber;
    @BindView(R.id.et_rename)
    EditText etRename;

    /**
     * Custom view that is shown, and given a number, only when the current opponent's login is a
     * valid phone number.
     */
    @BindView(R.id.ll_sum_out_view)
    SumOutView mSumOutView;

    /**
     * Both typefaces are loaded from assets on every onCreate and applied only to the title, phone
     * number and action buttons.
     */
    private Typeface TYPEFACE_NORMAL;
    private Typeface TYPEFACE_MEDIUM;
    /**
     * Handler for the current thread's looper; it posts callDisabler so the call buttons are
     * re-enabled on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * The contact login as received, used only to look up contact in onCreate.
     */
    private String contactIntent;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver br;
    /**
     * The pending delayed runnable from the latest onResume, kept so the next onResume can cancel
     * it before posting a new one.
     */
    private Runnable callDisabler;

    /**
     * Looked up once in onCreate by login. Most listeners use it without a null check, so the
     * login must name an existing contact of the current account.
     */
    private Contact contact;


    /**
     * Builds an explicit intent for this screen with the contact login stored under CONTACT_NAME;
     * the caller starts it.
     */
    public static Intent getInstance(Context context, String item) {
        Intent intent = new Intent();
        intent.putExtra(CONTACT_NAME, item);
        intent.setClass(context, ProfileAuthActivity.class);
        return intent;
    }

    /**
     * Order matters here: bind comes right after setContentView so the fields exist. The contact
     * is resolved before any view is filled, and the broadcast receiver is registered before the
     * status and visibility setup. Everything runs on each creation, including after a
     * configuration change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_auth);
        ButterKnife.bind(this);
        // Reads the contact login, then removes it from the launching intent so later reads of
        // getIntent() no longer see it; a screen built again reads it from its saved state. The
        // contact is looked up by this login.
        contactIntent = savedInstanceState != null ? savedInstanceState.getString(CONTACT_NAME) : getIntent().getStringExtra(CONTACT_NAME);
        getIntent().removeExtra(CONTACT_NAME);
        // The login must name an existing contact, because contact is dereferenced unconditionally
        // a few lines below.
        contact = getCurrentAccount().getContact(contactIntent);

        TYPEFACE_NORMAL = Typeface.createFromAsset(getAssets(),
                "fonts/helvetica_normal.otf");
        TYPEFACE_MEDIUM = Typeface.createFromAsset(getAssets(),
                "fonts/hevletica_medium.ttf");
        mTitle.setTypeface(TYPEFACE_NORMAL);
        mTvPhoneNumber.setTypeface(TYPEFACE_NORMAL);
        mBlock.setTypeface(TYPEFACE_MEDIUM);
        mDelete.setTypeface(TYPEFACE_MEDIUM);
        mSendFile.setTypeface(TYPEFACE_MEDIUM);
        mBtnRename.setTypeface(TYPEFACE_MEDIUM);


        // The rename field starts with the current display name, so an unedited field renames to
        // the same name.
        etRename.setText(contact.getDisplayName());
        // Sets the initial video call state from connection speed; onResume's delayed runnable
        // evaluates it again.
        mCheckVideoCallState();
        // The status message is shown as a number only when it passes the phone-number check.
        // Spaces are stripped from the shown value only, while the check runs on the raw message.
        if (Utils.isPhoneNumberValid(contact.getStatusMessage())) {
            mTvSumOutNumber.setVisibility(View.VISIBLE);
            mTvSumOutNumber.setText(SUMApplication.app().getString(R.string.sum_out_number_template, contact.getStatusMessage().replace(" ", "")));
        } else {
            // INVISIBLE rather than GONE, so the row keeps its space in the layout.
            mTvSumOutNumber.setVisibility(View.INVISIBLE);
        }
        // Opens the avatar viewer with no extras.
        mIvAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileAuthActivity.this, AvatarViewer.class);
                startActivity(intent);
            }
        });

        mChat.setOnClickListener(new View.OnClickListener() {
            // Plain chat: crypto mode is switched off on whichever opponent is current at this
            // moment. That opponent is not looked up by this contact's login. The chat screen is
            // then opened with the login and status message, and this screen is closed.
            @Override
            public void onClick(View v) {
                if (checkContact(contact.getUserName())) {
                    // Clearing this flag also matters for the status receiver, which ignores
                    // broadcasts while the flag is set.
                    MainActivity.setGroupDialog(false);

                    Opponents.Opponent opponent = SUMApplication.app().getAccountManager().getCurrentAccount()
                            .getOpponents().getCurrentOpponent();
                    if (opponent != null) {
                        opponent.setCryptoModeEnabled(false);
                    }

                    Intent intent = new Intent(ProfileAuthActivity.this, ChatMessagesActivity.class);
                    intent.putExtra("name", contact
                            .getUserName());
                    Log.d("Chat1", contact
                            .getUserName());
                    intent.putExtra("status_message", contact.getStatusMessage());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);

                    backToContactList();
                }
            }
        });

        // A video call starts only with internet access, and only when the account manager has no
        // account under the contact's login. Because of &&, checkContact, with its dialog and
        // close, runs only when that account test passes.
        mVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.internet_is_off));
                } else if (SUMApplication.app().getAccountManager().getAccount(contact.getUserName()) == null && checkContact(contact.getUserName())) {
                    // All call controls are disabled before the call screen starts, so repeated
                    // taps do nothing until onResume's delayed runnable enables them again.
                    mInvalidateCallParams(false);
                    startActivity(VideoCall.getOutIntent(contact.getUserName()));
                }
            }
        });

        // Same checks and disabling as the video call listener, but it opens the audio call
        // screen.
        mAudioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.internet_is_off));
                } else if (SUMApplication.app().getAccountManager().getAccount(contact.getUserName()) == null && checkContact(contact.getUserName())) {
                    mInvalidateCallParams(false);
                    startActivity(AudioCallActivity.getOutIntent(contact.getUserName(), this.getClass()));
                }
            }
        });

        // The button text decides the action. If it reads the block string, a block request is
        // sent; otherwise an unblock request is sent. The text is switched right away rather than
        // after the response.
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkContact(contact.getUserName())) {
                    if (mBlock.getText().toString().equals(getResources().getString(R.string.block))) {
                        BlockContactRequest blockContactRequest = new BlockContactRequest();
                        blockContactRequest.setParameters(BlockContactRequest.Struct.CONTACT_LOGIN, contact.getUserName());
                        blockContactRequest.setCallBack(new AbstractInvoker<BlockContactResponse>() {
                            // On success the stored contact's type becomes "block", an
                            // UpdateContacts broadcast lets the contact list refresh, and this
                            // screen closes.
                            @Override
                            public void onSuccess(BlockContactResponse response) {
                                Contact iContact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(contact.getUserName());
                                iContact.setType("block");
                                SUMApplication.app().getCurrentAccount().getContactsController().updateContact(iContact);
                                Intent intent = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                                SUMApplication.app().sendBroadcast(intent);
                                backToContactList();
                            }

                            // A failed block puts the button text back to the block string, since
                            // it was switched to unblock as soon as the request was sent.
                            @Override
                            public void onError(BlockContactResponse response) {
                                super.onError(response);
                                mBlock.setText(getResources().getString(R.string.block));
                            }
                        });
                        blockContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                        // Runs right after execute, before any response, so the button already
                        // reads unblock while the request is pending.
                        mBlock.setText(getResources().getString(R.string.unblock));
                    } else {
                        mBlock.setText(getResources().getString(R.string.block));
                        UnBlockContactRequest unblockContactRequest = new UnBlockContactRequest();
                        unblockContactRequest.setParameters(UnBlockContactRequest.Struct.CONTACT_LOGIN, contact.getUserName());
                        unblockContactRequest.setCallBack(new AbstractInvoker<UnBlockContactResponse>() {
                            // On success the stored contact's type goes back to "auth", the
                            // contact list is told to refresh, and this screen closes.
                            @Override
                            public void onSuccess(UnBlockContactResponse response) {
                                Contact iContact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(contact.getUserName());
                                iContact.setType("auth");
                                SUMApplication.app().getCurrentAccount().getContactsController().updateContact(iContact);
                                Intent intent = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                                SUMApplication.app().sendBroadcast(intent);
                                backToContactList();
                            }
                        });
                        unblockContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                    }

                }
            }
        });
        // Deletion happens only after the user confirms in a yes/no dialog; deleteButtonRunnable
        // does the work.
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkContact(contact.getUserName())) {
                    String dialogTitle = getResources().getString(R.string.contact_title);
                    String dialogMessage = getResources().getString(R.string.delete_contact_template);
                    YesNoDialog ynDialog = new YesNoDialog(ProfileAuthActivity.this, dialogTitle,
                            dialogMessage, deleteButtonRunnable);
                    ynDialog.show();
                }
            }
        });

        // The listener is attached only for encrypted contacts. The visibility set here is
        // overridden further down by a check that also requires the account not to be
        // fake-activated.
        if (contact != null && contact.isEncrypted()) {
            mLlSecureChat.setVisibility(View.VISIBLE);
            mBtnSecureChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkContact(contact.getUserName())) {
                        try {
                            // The contact is made the current opponent first, so the opponent read
                            // back right after is this contact. If no opponent is returned, the
                            // click does nothing.
                            SUMApplication.app().getAccountManager().getCurrentAccount().getOpponents()
                                    .setCurrentOpponent(contact.getUserName());
                            final Opponents.Opponent opponent = SUMApplication.app().getAccountManager()
                                    .getCurrentAccount()
                                    .getOpponents()
                                    .getCurrentOpponent();
                            final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                            if (opponent != null) {
                                // Without a verified key, the user goes to key setup and this
                                // screen stays open. Otherwise crypto mode is enabled and the
                                // secure chat opens, marked with isCryptoModeEnabled and the
                                // previous screen's class name.
                                if (account == null || !account.isKeyVerified()) {
                                    final Intent intent = new Intent(ProfileAuthActivity.this, KeySetupActivity.class);
                                    intent.putExtra("name", contact.getUserName());
                                    Log.d("Chat1", contact.getUserName());
                                    intent.putExtra("status_message", contact.getStatusMessage());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    opponent.setCryptoModeEnabled(true);
                                    final Intent intent = new Intent(ProfileAuthActivity.this, ChatMessagesActivity.class);
                                    intent.putExtra("name", contact.getUserName());
                                    intent.putExtra("status_message", contact.getStatusMessage());
                                    intent.putExtra("PreviousActivity", ProfileAuthActivity.this.getClass().toString());
                                    intent.putExtra("isCryptoModeEnabled", true);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    backToContactList();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in this path is only logged with the class and a stack
                            // line number; the user gets no feedback.
                            Utils.writeLog("error: " + this.getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
                        }
                    }
                }
            });
        } else {
            mLlSecureChat.setVisibility(View.GONE);
        }


        // Rename trims the input and collapses any run of three or more spaces to exactly three;
        // for example, "ab     cd" becomes "ab   cd". The result must be 4 to 32 characters long.
        // The title, nickname2 and the stored contact are changed before the request goes out, and
        // the callbacks undo the change on failure.
        mBtnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Account account = getCurrentAccount();
                if (checkContact(contact.getUserName())) {
                    // Previous nickname, kept so the callbacks can restore it if the server
                    // rejects the rename.
                    final String pervNickName2 = contact.nickname2;
                    if (etRename != null) {
                        String nickname = etRename.getText().toString().trim().replaceAll("   +", "   ");

                        InputMethodManager imm = (InputMethodManager) SUMApplication.app()
                                .getSystemService(INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard whether or not the new name is accepted.
                        imm.hideSoftInputFromWindow(etRename.getWindowToken(), 0);

                        // The field shows the normalized name even when the length check then
                        // rejects it.
                        etRename.setText(nickname);

                        if (nickname.length() < 4) {
                            SToast.showFast(getResources().getString(R.string.toast_too_short));
                        } else if (nickname.length() > 32) {
                            SToast.showFast(getResources().getString(R.string.toast_too_long));
                        } else {
                            RenameRequest renameRequest = new RenameRequest();
                            renameRequest.setParameters(RenameRequest.Struct.CONTACT_NAME, contact.getUserName());
                            renameRequest.setParameters(RenameRequest.Struct.NEW_NAME, nickname);

                            renameRequest.setCallBack(new AbstractInvoker<RenameResponse>() {
                                // Handles both outcomes. On a failed response it restores the
                                // previous nickname2 and saves the contact. In every case it
                                // broadcasts UpdateContacts and UpdateMessages so other screens
                                // redraw the name.
                                @Override
                                public void onBackground(RenameResponse response) {
                                    super.onBackground(response);
                                    if (!response.isSuccess()) {
                                        contact.nickname2 = pervNickName2;
                                        account.getContactsController().updateContact(contact);
                                    }

                                    Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                                    SUMApplication.app().sendBroadcast(intentUpdateContacts);
                                    Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                                    SUMApplication.app().sendBroadcast(intentUpdateMessages);
                                }

                                @Override
                                public void onSuccess(RenameResponse response) {
                                    SToast.showFast(getResources().getString(R.string.toast_successfully_renamed));
                                }

                                // Shows a failure toast and resets only the title; restoring
                                // nickname2 depends on onBackground seeing an unsuccessful
                                // response.
                                @Override
                                public void onError(RenameResponse response) {
                                    SToast.showFast(getResources().getString(R.string.action_failed));
                                    if (mTitle != null) {
                                        mTitle.setText(pervNickName2);
                                    }
                                }
                            });
                            mTitle.setText(nickname);
                            contact.nickname2 = nickname;
                            account.getContactsController().updateContact(contact);
                            renameRequest.execute(account.getConnections().getContactsClient());

                        }
                    }
                }
            }
        });
        // Registered before the status fields are first filled, so a status broadcast from then on
        // is not missed.
        createContactInfoBroadcastReceiver();
        // Both of these read the static current opponent, not this.contact, and do nothing when
        // there is none.
        invalidatePhoneCellView();
        invalidateSumOutView();
        // Final decision on secure chat visibility: it is shown only for encrypted contacts on an
        // account that is not fake-activated.
        if (!getCurrentAccount().isFakeActivated() && contact != null && contact.isEncrypted()) {
            mLlSecureChat.setVisibility(View.VISIBLE);
        } else {
            mLlSecureChat.setVisibility(View.GONE);
        }
        contactLoginTextView.setText(SUMApplication.app().getString(R.string.sum_login_template, contact.getUserName()));
        mTitle.setText(contact.getDisplayName());
        mIvAvatar.setImageDrawable(contact.getAvatar());
        // Exact, case-sensitive match on this login. It hides the call rows, block, delete and the
        // all-deleted block, disables audio calling, and shows the alternative block.
        if (contact.getUserName().contentEquals("SafeUM")) {
            mLlVideoCall.setVisibility(View.GONE);
            mLlAudioCall.setVisibility(View.GONE);
            mAudioCall.setEnabled(false);
            mTvAudioCall.setEnabled(false);
            mBlock.setVisibility(View.GONE);
            mDelete.setVisibility(View.GONE);
            mLlAllDeletedForSafeUM.setVisibility(View.GONE);
            mRlAddedForSafeUM.setVisibility(View.VISIBLE);
        } else {
            mRlAddedForSafeUM.setVisibility(View.GONE);
        }
    }

    /**
     * Switches all four call controls together; called with false before starting a call, and
     * onResume's runnable turns them back on.
     */
    private void mInvalidateCallParams(boolean param) {
        mVideoCall.setEnabled(param);
        mAudioCall.setEnabled(param);
        mTvAudioCall.setEnabled(param);
        mTvVideoCall.setEnabled(param);
    }

    /**
     * Video calling is allowed only on a fast connection; otherwise the button is disabled and the
     * slow-network label is shown. Audio controls are not touched here.
     */
    private void mCheckVideoCallState() {
        if (!InternetUtils.isConnectedFast(this)) {
            mVideoCall.setEnabled(false);
            mTvVideoCall.setEnabled(false);
            mTvGprs.setVisibility(View.VISIBLE);
        } else {
            mVideoCall.setEnabled(true);
            mTvVideoCall.setEnabled(true);
            mTvGprs.setVisibility(View.GONE);
        }
    }

    /**
     * The phone comes from the current opponent's stored contact, with spaces removed. A non-empty
     * number makes the icon and text visible and clickable through sumOutListener. An empty one
     * hides them while keeping their space, and clears the text.
     */
    private void invalidatePhoneCellView() {
        if (Opponents.getOpponent() != null) {
            String phone = getCurrentAccount().getContact(Opponents.getOpponent().getLogin()).getPhone().replace(" ", "");
            if (!TextUtils.isEmpty(phone)) {
                mIvPhoneIcon.setVisibility(View.VISIBLE);
                mTvPhoneNumber.setVisibility(View.VISIBLE);
                mTvPhoneNumber.setText(phone);
                mIvPhoneIcon.setOnClickListener(sumOutListener);
                mTvPhoneNumber.setOnClickListener(sumOutListener);
            } else {
                mIvPhoneIcon.setVisibility(View.INVISIBLE);
                mTvPhoneNumber.setVisibility(View.INVISIBLE);
                mTvPhoneNumber.setText("");
            }
        }
    }

    /**
     * The number view is shown only when the current opponent's login itself passes the
     * phone-number check, and it then shows that login as the number.
     */
    private void invalidateSumOutView() {
        if (Opponents.getOpponent() != null) {
            if (Utils.isPhoneNumberValid(Opponents.getOpponent().getLogin())) {
                mSumOutView.setVisibility(View.VISIBLE);
                mSumOutView.setNumber(Opponents.getOpponent().getLogin());
            } else {
                mSumOutView.setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener sumOutListener = new View.OnClickListener() {
        // Asks for confirmation with the displayed number in the message. On yes, it starts an
        // outgoing SIP audio call to the number text as it reads when the dialog's runnable runs.
        @Override
        public void onClick(View v) {
            YesNoDialog mDialog = new YesNoDialog(ProfileAuthActivity.this, getString(R.string.sum_out_call),
                    getString(R.string.sum_out_confirm_the_numeber_is) + mTvPhoneNumber.getText().toString() + " ?",
                    new Runnable() {
                        @Override
                        public void run() {
                            startActivity(AudioCallActivity.getSipOutIntent(mTvPhoneNumber.getText()
                                    .toString(), this.getClass()));
                        }
                    });
            mDialog.show();
        }
    };


    private Runnable deleteButtonRunnable = new Runnable() {

        // Runs only after the delete dialog is confirmed. The login is captured before the request
        // so the callback matches call items and chats against a fixed value.
        @Override
        public void run() {
            final String usernameOfDeletedContact = contact.getUserName();
            DeleteContactRequest deleteContactRequest = new DeleteContactRequest();
            deleteContactRequest.setParameters(DeleteContactRequest.Struct.DELETE_LOGIN, usernameOfDeletedContact);
            deleteContactRequest.setCallBack(new AbstractInvoker<DeleteContactResponse>() {
                // On success the contact, its chat opponent and its call items are removed from
                // the account. Three broadcasts then refresh the contacts, messages and calls
                // views, and this screen closes.
                @Override
                public void onSuccess(DeleteContactResponse response) {
                    Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                    account.getContactsController().remove(contact.getUserName());
                    account.removeChatOpponent(usernameOfDeletedContact);
                    List<CallItem> callItemList = account.getCallsController().getCallItems();
                    // Removing at index i and then decrementing i checks the element that shifted
                    // into that slot. For call items [A, X, A] with A deleted: A is removed at
                    // i=0, X is kept, then A is removed at i=1, leaving [X]. This works only if
                    // getCallItems returns the same list each time, since the match reads it again
                    // and the removal uses callItemList.
                    for (int i = 0; i < callItemList.size(); i++) {
                        if (usernameOfDeletedContact.equals(account.getCallsController().getCallItems().get(i).getOpponent())) {
                            callItemList.remove(i);
                            i--;
                        }
                    }
                    account.getCallsController().notifyAdapter();
                    Intent intentUpdateContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                    sendBroadcast(intentUpdateContacts);
                    Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                    sendBroadcast(intentUpdateMessages);
                    Intent intentUpdateCalls = new Intent("im.sum.chat.MainActivity.UpdateCalls");
                    sendBroadcast(intentUpdateCalls);

                    backToContactList();
                }
            });
            deleteContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections()
                    .getContactsClient());
        }
    };

    /* Return true if there is such contact with that name. */
    private boolean checkContact(String username) {
        // Has a side effect: when the contact no longer exists, processDeletedContact shows a
        // dialog and closes the screen. Callers can therefore simply skip their action when this
        // returns false.
        boolean result = true;

        if (SUMApplication.app().getAccountManager().getCurrentAccount().isContactExist(username)) {
            result = true;
        } else {
            processDeletedContact();
            result = false;
        }

        return result;
    }

    /**
     * The message wraps the contact's login in bold markup ahead of the "not in your contact list"
     * text. The dialog is shown on ApplicationCycle's current activity rather than this one, and
     * then this screen closes.
     */
    private void processDeletedContact() {
        String dialogTitle = getResources().getString(R.string.contact_title);
        String dialogMessage = "<b><font color='#fe7609'>" +
                contact.getUserName() +
                "</font></b> " +
                getResources().getString(R.string.is_not_in_your_contact_list);
        OkDialog okDialog = new OkDialog(ApplicationCycle.get().getCurrentActivity(), dialogTitle, dialogMessage, 1);
        okDialog.show();
        backToContactList();
    }

    /**
     * Broadcasts reset.contact.content with hide.contact.profile set to 0, then finishes unless
     * already finishing, so a second call does not call finish again.
     */
    private void backToContactList() {
        Intent intent = new Intent("reset.contact.content");
        intent.putExtra("hide.contact.profile", 0);
        sendBroadcast(intent);
        //close contact activity
        if (this != null && !isFinishing()) {
            finish();
        }
    }

    private void createContactInfoBroadcastReceiver() {
        br = new BroadcastReceiver() {
            // Reads status from the contact object itself, not from the intent, so it only shows
            // changes already applied to that object. Updates are ignored while MainActivity's
            // group dialog flag is set.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!MainActivity.isGroupDialog()) {
                    if (contact != null) {
                        if (ivStatus != null) {
                            ivStatus.setImageResource(contact.getStatusImageResource());
                        }
                        if (tvStatus != null) {
                            tvStatus.setText(contact.getStatus());
                        }
                    }
                }
            }
        };
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
        registerReceiver(br, intFilt);
    }

    /**
     * Cancels any runnable still pending from an earlier resume, then posts a new one for 3000 ms
     * later. It re-enables audio calling and re-checks video by connection speed, so video may
     * stay disabled. It also resets StaticData.isMyCall and redraws the status row.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (callDisabler != null) {
            handler.removeCallbacks(callDisabler);
        }
        callDisabler = new Runnable() {
            @Override
            public void run() {
                if (ProfileAuthActivity.this != null) {
                    mAudioCall.setEnabled(true);
                    mTvAudioCall.setEnabled(true);
                    mCheckVideoCallState();
                }
            }
        };
        handler.postDelayed(callDisabler, 3000);
        StaticData.isMyCall = false;
        if (contact != null) {
            ivStatus.setImageResource(contact.getStatusImageResource());
            tvStatus.setText(contact.getStatus());
        }
    }

    /**
     * Saves the login because onCreate removed it from the launch intent, and a re-created screen
     * would otherwise have no contact to load. contact must be non-null here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(CONTACT_NAME, contact.getUserName());
        super.onSaveInstanceState(outState);
    }

    /**
     * Unregisters the receiver that onCreate registered; the null check covers a creation that
     * failed before registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (br != null) {
            unregisterReceiver(br);
        }
    }

    /**
     * Hides the keyboard before leaving, then takes the same exit path as the action handlers.
     */
    public void onBack(View view) {
        KeyboardUtils.hideKeyboard(this);
        backToContactList();
    }

}
