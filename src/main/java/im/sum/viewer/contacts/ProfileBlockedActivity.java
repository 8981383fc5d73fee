/*
 * Shows the profile of one contact, named by login in an intent extra or saved state, and lets the
 * user confirm authorisation, block or unblock, or delete that contact. onCreate resolves the
 * Contact from the current account, binds views, styles them and attaches a click handler to each
 * of the three buttons. Each handler sends a request over the account's contacts client; its
 * success callback updates local contact data, broadcasts a refresh and closes the screen through
 * backToContactList. A receiver for BROADCAST_ACTION, registered in onCreate and unregistered in
 * onDestroy, keeps the status icon and text current.
 */
package im.sum.viewer.contacts;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.TabsAdapter;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.api.contact.contactlist.AuthConfirmRequest;
import im.sum.data_types.api.contact.contactlist.AuthConfirmResponse;
import im.sum.data_types.api.contact.contactlist.BlockContactRequest;
import im.sum.data_types.api.contact.contactlist.BlockContactResponse;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.contact.contactlist.DeleteContactRequest;
import im.sum.data_types.api.contact.contactlist.DeleteContactResponse;
import im.sum.data_types.api.contact.contactlist.UnBlockContactRequest;
import im.sum.data_types.api.contact.contactlist.UnBlockContactResponse;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class ProfileBlockedActivity extends BaseActivity {

    private static String TAG = ProfileBlockedActivity.class.getSimpleName();
    /**
     * One key serves both as the intent extra written by getInstance and as the saved-state key
     * written in onSaveInstanceState.
     */
    private static String CONTACT_NAME = "blocked_contact_item";

    @BindView(R.id.contact_profile_sum_out)
    SumOutView mSumOut;
    @BindView(R.id.iv_phone_icon)
    ImageView mIvPhoneIcon;
    @BindView(R.id.tv_phone_number)
    TextView mTvPhoneNumber;

    @BindView(R.id.contact_profile_auth_agree_button)
    Button authAgreeButton;
    @BindView(R.id.contact_profile_block_button)
    Button blockButton;
    @BindView(R.id.contact_profile_delete_button)
    Button deleteButton;
    @BindView(R.id.contact_profile_name_text_view)
    TextView contactNameTextView;
    @BindView(R.id.contact_profile_avatar_image_view)
    ImageView contactAvatarImageView;

    @BindView(R.id.iv_status)
    ImageView ivStatus;
    @BindView(R.id.iv_status_text)
    TextView tvStatus;

    private Typeface TYPEFACE_NORMAL;
    private Typeface TYPEFACE_MEDIUM;
    private BroadcastReceiver br;

    public static String BROADCAST_ACTION = "im.sum.chat.Contact";
    private Dialog dialog;
    private Contact contact;
    private String contactIntent;

    /**
     * Helper method to create intent and set contact
     *
     * @param context      is the app context must be set from activity or service
     * @param contactLogin is string represented unique contactLogin
     * @return new intent to display ProfileBlockedActivity
     */
    public static Intent getInstance(Context context, String contactLogin) {
        Intent intent = new Intent();
        intent.putExtra(CONTACT_NAME, contactLogin);
        intent.setClass(context, ProfileBlockedActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent, because the intent extra is removed on first creation
        // and would be missing when the screen is rebuilt.
        contactIntent = savedInstanceState != null ? savedInstanceState.getString(CONTACT_NAME) : getIntent().getStringExtra(CONTACT_NAME);
        // The login is read once and then removed from the launching intent, so later calls to
        // getIntent() no longer carry it; a screen built again reads it from its saved state.
        getIntent().removeExtra(CONTACT_NAME);
        // The login must match a contact of the current account, since the code below uses contact
        // without a null check.
        contact = getCurrentAccount().getContact(contactIntent);
        // The layout must be set before ButterKnife.bind, because binding looks the views up in
        // it.
        setContentView(R.layout.activity_profile_blocked);
        ButterKnife.bind(this);
        TYPEFACE_NORMAL = Typeface.createFromAsset(getAssets(), "fonts/helvetica_normal.otf");
        TYPEFACE_MEDIUM = Typeface.createFromAsset(getAssets(), "fonts/hevletica_medium.ttf");
        contactNameTextView.setTypeface(TYPEFACE_NORMAL);
        authAgreeButton.setTypeface(TYPEFACE_MEDIUM);
        blockButton.setTypeface(TYPEFACE_MEDIUM);
        deleteButton.setTypeface(TYPEFACE_MEDIUM);
        hideAuthButton();
        renameButtons();

        authAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting dialog is dismissed only through sendContactListRequest, after the
                // refreshed contact list finishes loading.
                startWaitingDialog();
                AuthConfirmRequest authConfirmRequest = new AuthConfirmRequest();
                authConfirmRequest.setParameters("confirm", contact.getUserName());
                authConfirmRequest.setCallBack(new AbstractInvoker<AuthConfirmResponse>() {
                    @Override
                    public void onSuccess(AuthConfirmResponse entity) {
                        super.onSuccess(entity);
                        // After the server confirms, the whole contact list is reloaded instead of
                        // editing one contact locally; its completion closes the screen.
                        sendContactListRequest(SUMApplication.app().getAccountManager().getCurrentAccount());
                    }

                    @Override
                    public void onError(AuthConfirmResponse entity) {
                        SToast.showFast(SUMApplication.app().getString(R.string.something_went_wrong));
                        super.onError(entity);
                    }
                });
                authConfirmRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen by the button's current label: when it reads block_contact
                // a block request is sent and the label turns to unblock_contact; any other label
                // sends an unblock request and turns the label back to block_contact.
                if (blockButton.getText().toString().equals(getResources().getString(R.string.block_contact))) {
                    BlockContactRequest blockContactRequest = new BlockContactRequest();
                    blockContactRequest.setParameters(BlockContactRequest.Struct.CONTACT_LOGIN, contact.getUserName());
                    blockContactRequest.setCallBack(new AbstractInvoker<BlockContactResponse>() {
                        @Override
                        public void onSuccess(BlockContactResponse entity) {
                            // On a successful block the local type becomes "block" and the change
                            // is saved through the contacts controller before the main screen is
                            // told to refresh.
                            contact.setType("block");
                            SUMApplication.app().getCurrentAccount().getContactsController().updateContact(contact);
                            backToContactList();
                            Intent intent = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                            SUMApplication.app().sendBroadcast(intent);
                        }
                    });
                    blockContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                    // The label flips as soon as the request is sent, before the server answers.
                    blockButton.setText(getResources().getString(R.string.unblock_contact));
                } else {
                    blockButton.setText(getResources().getString(R.string.block_contact));
                    UnBlockContactRequest unblockContactRequest = new UnBlockContactRequest();
                    unblockContactRequest.setParameters(UnBlockContactRequest.Struct.CONTACT_LOGIN, contact.getUserName());
                    unblockContactRequest.setCallBack(new AbstractInvoker<UnBlockContactResponse>() {
                        @Override
                        public void onSuccess(UnBlockContactResponse entity) {
                            // After unblocking, the contact is stored with type "auth".
                            contact.setType("auth");
                            SUMApplication.app().getCurrentAccount().getContactsController().updateContact(contact);
                            Intent intent = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                            SUMApplication.app().sendBroadcast(intent);
                            backToContactList();
                        }
                    });
                    unblockContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                }
                // Both branches end here, so the button is disabled while either request is
                // pending and cannot send a second one.
                blockButton.setEnabled(false);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteContactRequest deleteContactRequest = new DeleteContactRequest();
                deleteContactRequest.setParameters(DeleteContactRequest.Struct.DELETE_LOGIN, contact.getUserName());
                deleteContactRequest.setCallBack(new AbstractInvoker<DeleteContactResponse>() {
                    @Override
                    public void onSuccess(DeleteContactResponse entity) {
                        // On success the contact is dropped both from the contacts controller and
                        // from the chat opponents, then message lists are asked to refresh.
                        Log.d(TAG, entity.toString());
                        Account currentAccount = SUMApplication.app().
                                getAccountManager().getCurrentAccount();
                        currentAccount.getContactsController().remove(contact.getUserName());
                        currentAccount.removeChatOpponent(contact.getUserName());
                        Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                        sendBroadcast(intentUpdateMessages);
                        backToContactList();
                    }

                    @Override
                    public void onError(DeleteContactResponse entity) {
                        // A failed delete is only logged; the screen stays open and local data is
                        // unchanged.
                        super.onError(entity);
                        Log.d(TAG, entity.toString());
                    }
                });
                Log.d(TAG, deleteContactRequest.toString());
                deleteContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            }
        });

        // Phone views depend on the current opponent, not on contact, so they are set separately
        // from the name and avatar below.
        invalidatePhoneCellView();
        createContactInfoBroadcastReceiver();
        contactNameTextView.setText(contact.getDisplayName());
        contactAvatarImageView.setImageDrawable(contact.getAvatar());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the login so onCreate can find the contact again after the intent extra has been
        // removed.
        outState.putString(CONTACT_NAME, contact.getUserName());
        super.onSaveInstanceState(outState);
    }

    /**
     * Uses the contact selected in MainActivity rather than the field: when it is a phone contact,
     * the delete button is labelled delete_and_block.
     */
    private void renameButtons() {
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        Contact contact = account.getContact(MainActivity.getContactsLogin());
        if (contact != null && contact.getLocalType() == Contact.LocalType.PHONE) {
            deleteButton.setText(R.string.delete_and_block);
        }
    }

    /**
     * The dialog shows only a progress bar and cannot be closed by touching outside it, so the
     * user waits for the reload.
     */
    private void startWaitingDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.general_dialog);
        TextView dialogNumberTextView = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        ProgressBar mPbDialogMain = (ProgressBar) dialog.findViewById(R.id.pb_dialog_main);
        mPbDialogMain.setVisibility(View.VISIBLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * startWaitingDialog must have run first, because dialog is used here without a null check.
     */
    private void dissmissDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * When the opponent's login is a valid phone number, the SUM-out view gets that number and the
     * phone icon and text show it; otherwise the SUM-out view is removed from layout and the icon
     * is hidden but keeps its space.
     */
    private void invalidatePhoneCellView(){
        if (Opponents.getOpponent() != null && Utils.isPhoneNumberValid(Opponents.getOpponent().getLogin())) {
            mSumOut.setVisibility(View.VISIBLE);
            mSumOut.setNumber(Opponents.getOpponent().getLogin());
            mIvPhoneIcon.setVisibility(View.VISIBLE);
            mTvPhoneNumber.setText(Opponents.getOpponent().getLogin());
        } else {
            mSumOut.setVisibility(View.GONE);
            mIvPhoneIcon.setVisibility(View.INVISIBLE);
            mTvPhoneNumber.setText("");
        }
    }

    private void sendContactListRequest(Account account) {
        ContactListRequest contactRequest = new ContactListRequest();
        // finishContactsLoading runs the parent's loading step first, then closes the dialog and
        // the screen.
        contactRequest.setCallBack(new ContactListRequestExtended(account) {

            @Override
            public void finishContactsLoading() {
                super.finishContactsLoading();
                dissmissDialog();
                backToContactList();
            }
        });
        contactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
    }

    private void hideAuthButton() {
        // In "setauth" mode the confirm button is removed from layout, since that state needs no
        // confirmation.
        if (MainActivity.contactsType.equals("setauth")) {
            authAgreeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Broadcasts reset.contact.content carrying the contacts tab position so the contact list
     * resets, then finishes unless the activity is already finishing.
     */
    private void backToContactList() {
        Intent intent = new Intent("reset.contact.content");
        intent.putExtra("hide.contact.profile", TabsAdapter.TABS.CONTACTS.getPosition());
        SUMApplication.app().sendBroadcast(intent);
        if (!(this == null || this.isFinishing())) {
            this.finish();
        }
    }

    private void createContactInfoBroadcastReceiver() {
        // On each status broadcast the contact is looked up again through MainActivity's selected
        // login, and the status views are updated only if that contact and both views exist.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                Contact contact = account.getContact(MainActivity.getContactsLogin());
                if (contact != null && ivStatus != null && tvStatus != null) {
                    ivStatus.setImageResource(contact.getStatusImageResource());
                    tvStatus.setText(contact.getStatus());
                }
            }
        };
        IntentFilter intFilter = new IntentFilter(BROADCAST_ACTION);
        registerReceiver(br, intFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status is refreshed on every resume because broadcasts sent while the screen was paused
        // may have changed it.
        StaticData.isMyCall = false;
        if (contact != null) {
            ivStatus.setImageResource(contact.getStatusImageResource());
            tvStatus.setText(contact.getStatus());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // br is checked because onDestroy can run before onCreate has registered the receiver.
        if (br != null) {
            unregisterReceiver(br);
        }
    }

    /**
     * The public signature taking a View matches what a layout onClick attribute calls.
     */
    public void onBack(View view) {
        finish();
    }
}
