/*
 * Shows the profile of a contact that is not yet authorized and lets the user confirm
 * authorization, block or unblock it, or delete it. The contact's login comes from the intent
 * built by getInstance, or from saved state after recreation, and is resolved through the current
 * account. onCreate binds views, fills in the name, avatar and phone row, and wires click
 * listeners; each sends one request through the account's contacts client with an AbstractInvoker
 * callback. Confirm and delete both end in backToContactList. A receiver for BROADCAST_ACTION
 * repaints status from the in-memory contact, and onResume does the same.
 */
package im.sum.viewer.contacts;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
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

public class ProfileNonAuthActivity extends BaseActivity {

   /**
    * Key shared by the getInstance intent extra and the saved-state bundle. In both places the
    * value is the contact's login string.
    */
   private static String CONTACT_NAME = "nonauth_contact_item";
   private BroadcastReceiver br;
   /**
    * Any broadcast with this action makes the receiver repaint the status from the held contact.
    * No extras are read from it.
    */
   public static String BROADCAST_ACTION = "im.sum.chat.Contact";

   @BindView(R.id.auth_agree_button)
   Button authAgreeButton;
   @BindView(R.id.block_button)
   Button blockButton;
   @BindView(R.id.delete_button)
   Button deleteButton;
   @BindView(R.id.iv_phone_icon)
   ImageView mIvPhoneIcon;
   @BindView(R.id.tv_phone_number)
   TextView mTvPhoneNumber;
   @BindView(R.id.sip_out_view)
   SumOutView mSumOut;
   @BindView(R.id.back_btn)
   ImageButton backButton;
   @BindView(R.id.tv_login)
   TextView tvLogin;
   @BindView(R.id.iv_avatar)
   ImageView ivAvatar;
   @BindView(R.id.iv_status)
   ImageView ivStatus;
   @BindView(R.id.status)
   TextView tvStatus;
   private Typeface TYPEFACE_MEDIUM;
   private Typeface TYPEFACE_NORMAL;
   /**
    * Resolved by login from the current account. onCreate dereferences it right away, so the login
    * must resolve there.
    */
   private Contact contact;
   /**
    * Created only by startWaitingDialog and read by dissmissDialog.
    */
   private Dialog dialog;

   /**
    * Returns an explicit Intent for the caller to start, not an activity instance.
    */
   public static Intent getInstance(Context context, String contact) {
      Intent intent = new Intent();
      intent.putExtra(CONTACT_NAME, contact);
      intent.setClass(context, ProfileNonAuthActivity.class);
      return intent;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      String item = getIntent().getStringExtra(CONTACT_NAME);
      // The intent's login is used first. The saved-state lookup below replaces it when the
      // activity is recreated.
      contact = getCurrentAccount().getContact(item);

      // The content view must be set before ButterKnife.bind; otherwise findRequiredView finds no
      // views and throws.
      setContentView(R.layout.nonauth_main_activity);
      ButterKnife.bind(this);

      if (savedInstanceState != null) {
         String login = savedInstanceState.getString(CONTACT_NAME);
         // The login stored by onSaveInstanceState takes precedence over the intent extra.
         contact = getCurrentAccount().getContact(login);
      }

      TYPEFACE_NORMAL = Typeface.createFromAsset(this.getAssets(), "fonts/helvetica_normal.otf");
      TYPEFACE_MEDIUM = Typeface.createFromAsset(this.getAssets(), "fonts/hevletica_medium.ttf");
      tvLogin.setTypeface(TYPEFACE_NORMAL);
      authAgreeButton.setTypeface(TYPEFACE_MEDIUM);
      blockButton.setTypeface(TYPEFACE_MEDIUM);
      deleteButton.setTypeface(TYPEFACE_MEDIUM);

      tvLogin.setText(contact.getDisplayName());
      ivAvatar.setImageDrawable(contact.getAvatar());

      // Hides the confirm button when MainActivity.contactsType is "setauth".
      hideAuthButton();

      renameButtons();

      // Confirm flow: the waiting dialog stays up until the full contact list has reloaded, then
      // it is dismissed and the screen closed. A server error dismisses it at once.
      authAgreeButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View view) {
            startWaitingDialog();
            AuthConfirmRequest until = new AuthConfirmRequest();
            // Sends the action "confirm" together with the contact's user name.
            until.setParameters("confirm", contact.getUserName());
            until.setCallBack(new AbstractInvoker<AuthConfirmResponse>() {
               @Override
               public void onSuccess(AuthConfirmResponse response) {
                  super.onSuccess(response);
                  // The current account is looked up again at response time and passed on to the
                  // reload.
                  sendContactListRequest(SUMApplication.app().getAccountManager().getCurrentAccount());
               }

               @Override
               public void onError(AuthConfirmResponse response) {
                  SToast.showFast(SUMApplication.app().getString(R.string.server_error));
                  dissmissDialog();
                  super.onError(response);
               }
            });

            until.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
         }
      }
      );

      blockButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The button label doubles as the block state. If it reads the block string, a block
            // request goes out; otherwise an unblock request does.
            if (blockButton.getText().toString().equals(ProfileNonAuthActivity.this.getResources().getString(R.string.block_string))) {
               BlockContactRequest until = new BlockContactRequest();
               until.setParameters(BlockContactRequest.Struct.CONTACT_LOGIN, contact.getUserName());
               until.setCallBack(new AbstractInvoker<BlockContactResponse>() {
                  @Override
                  public void onSuccess(BlockContactResponse response) {
                  }

                  @Override
                  public void onError(BlockContactResponse response) {
                     // Restores the block label set optimistically below, so a failed block shows
                     // "block" again.
                     blockButton.setText(ProfileNonAuthActivity.this.getResources().getString(R.string.block_string));
                  }
               });

               until.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());

               // The label flips as soon as the request is sent, without waiting for the reply.
               blockButton.setText(ProfileNonAuthActivity.this.getResources().getString(R.string.unblock_string));
            } else {
               // In this branch the label flips to block before the unblock request is sent. Only
               // onSuccess is overridden, and it does nothing.
               blockButton.setText(ProfileNonAuthActivity.this.getResources().getString(R.string.block_string));

               UnBlockContactRequest unblockContactRequest = new UnBlockContactRequest();
               unblockContactRequest.setParameters(UnBlockContactRequest.Struct.CONTACT_LOGIN, contact.getUserName());
               unblockContactRequest.setCallBack(new AbstractInvoker<UnBlockContactResponse>() {
                  @Override
                  public void onSuccess(UnBlockContactResponse response) {
                  }
               });

               unblockContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            }
         }
      });

      deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Captured in a final local so the success callback removes the same login that was
            // sent.
            final String usernameOfDeletedContact = contact.getUserName();
            DeleteContactRequest deleteContactRequest = new DeleteContactRequest();
            deleteContactRequest.setParameters(DeleteContactRequest.Struct.DELETE_LOGIN, usernameOfDeletedContact);
            deleteContactRequest.setCallBack(new AbstractInvoker<DeleteContactResponse>() {
               @Override
               public void onSuccess(DeleteContactResponse response) {

                  Log.d("BackState", "209");
                  Account account = SUMApplication.app().getAccountManager().getCurrentAccount();

                  // Cleanup runs in this order: drop the contact locally, decrement the unadded
                  // counter, remove the chat opponent, notify the contacts and messages lists,
                  // then close the screen.
                  account.getContactsController().remove(contact);
                  Log.d("BackState", "219");
                  mRemoveNotAddedNotificator();

                  account.removeChatOpponent(usernameOfDeletedContact);

                  // These two actions tell listeners to refresh contacts and messages after the
                  // deletion.
                  Intent intentContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                  ProfileNonAuthActivity.this.sendBroadcast(intentContacts);
                  Intent intentMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                  ProfileNonAuthActivity.this.sendBroadcast(intentMessages);
                  Log.d("BackState", "230");
                  backToContactList();
               }
            });

            deleteContactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
         }
      });

      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               v.getParent();
               backToContactList();
            } catch (Exception e) {
               // Any exception from closing is logged with a line number taken from the current
               // stack trace rather than rethrown.
               Utils.writeLog("error: " + this.getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
            }
         }
      });

      // The phone row depends on the global Opponents.getOpponent(), not on this activity's
      // contact.
      invalidatePhoneCellView();
      createContactInfoBroadcastReceiver();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Stores only the login; onCreate resolves it back to a Contact through the current account.
      outState.putString(CONTACT_NAME, contact.getUserName());
      super.onSaveInstanceState(outState);
   }

   /**
    * Looks the contact up again by user name. Only a contact whose local type is PHONE gets the
    * alternative delete label; a null lookup keeps the default.
    */
   private void renameButtons() {
      Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
      Contact opponent = account.getContact(contact.getUserName());

      if (null != opponent && Contact.LocalType.PHONE == opponent.getLocalType()) {
         deleteButton.setText(R.string.delete_non_auth_account);
      }
   }

   /**
    * Builds a new untitled dialog with a visible progress bar on each call and overwrites the
    * field. Touching outside does not close it.
    */
   private void startWaitingDialog() {
      dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.load_dialog);
      TextView textView = (TextView) dialog.findViewById(R.id.dialog_title);
      ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.pb_main_dialog);
      progressBar.setVisibility(View.VISIBLE);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }

   /**
    * Precondition: startWaitingDialog has run, because dialog is read without a null check. The
    * isShowing check makes repeated calls harmless.
    */
   private void dissmissDialog() {
      if (dialog.isShowing()) {
         dialog.dismiss();
      }
   }

   /**
    * The row shows only when a global opponent exists and its login passes
    * Utils.isPhoneNumberValid. Otherwise SumOutView is GONE and frees its space, while the icon is
    * INVISIBLE and keeps its space.
    */
   private void invalidatePhoneCellView() {
      if ((null == Opponents.getOpponent()) ||
              (! Utils.isPhoneNumberValid(Opponents.getOpponent().getLogin()))) {
         mSumOut.setVisibility(View.GONE);
         mIvPhoneIcon.setVisibility(View.INVISIBLE);
         mTvPhoneNumber.setText("");
      } else {
         mSumOut.setVisibility(View.VISIBLE);
         // The same login string feeds both the call/SMS view and the plain number text.
         mSumOut.setNumber(Opponents.getOpponent().getLogin());
         mIvPhoneIcon.setVisibility(View.VISIBLE);
         mTvPhoneNumber.setText(Opponents.getOpponent().getLogin());
      }
   }

   /**
    * Reloads the full contact list into the given account; the request itself is sent over the
    * current account's contacts client. The dialog closes and the screen finishes only after the
    * base finishContactsLoading has run.
    */
   private void sendContactListRequest(final Account account) {

      ContactListRequest contactListRequest = new ContactListRequest();
      contactListRequest.setCallBack(new ContactListRequestExtended(account) {
         @Override
         public void finishContactsLoading() {
            super.finishContactsLoading();
            dissmissDialog();
            backToContactList();
         }
      });
      contactListRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
   }

   private void hideAuthButton() {
      // contactsType is a static on MainActivity and equals is called on it, so it must be
      // non-null here.
      if (MainActivity.contactsType.equals("setauth")) {
         authAgreeButton.setVisibility(View.GONE);
      }
   }

   /**
    * Sends the reset broadcast app-wide with "hide.contact.profile" set to 0, then finishes. The
    * isFinishing check keeps a second call, for example a success callback after a back tap, from
    * finishing twice.
    */
   private void backToContactList() {
      Intent intent = new Intent("reset.contact.content");
      intent.putExtra("hide.contact.profile", 0);
      SUMApplication.app().sendBroadcast(intent);
      if (this != null) {
         if (!this.isFinishing()) {
            this.finish();
         }
      }
   }

   private void createContactInfoBroadcastReceiver() {
      br = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // The receiver ignores the intent's contents and re-reads status from the held
            // contact. The null checks skip any view that is not bound.
            if (contact != null) {
               if (ivStatus != null) {
                  ivStatus.setImageResource(contact.getStatusImageResource());
               }

               if (tvStatus != null) {
                  tvStatus.setText(contact.getStatus());
               }
            }
         }
      };

      IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);

      this.registerReceiver(br, intFilt);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Cancels the notification with id 1 and resets StaticData.isMyCall each time the screen
      // comes to the front.
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.cancel(1);
      StaticData.isMyCall = false;
      if (contact != null) {
         ivStatus.setImageResource(contact.getStatusImageResource());
         tvStatus.setText(contact.getStatus());
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      // br is non-null only if onCreate reached createContactInfoBroadcastReceiver, which pairs
      // this unregister with that registration.
      if (br != null) {
         this.unregisterReceiver(br);
      }
   }

   private void mRemoveNotAddedNotificator() {
      Log.d("removeNotAddedContact", "removeNotAddedContact");

      // Reads the account's unadded-contact count and writes it back minus one, so 3 becomes 2.
      SUMApplication.app().getAccountManager().getCurrentAccount()
              .setUnAddedContacts(SUMApplication.app().getAccountManager().getCurrentAccount().getUnAddedContacts() - 1);
   }

   /**
    * Takes a View so it can serve as a click handler; it does the same thing as the back button.
    */
   public void onBack(View view) {
      backToContactList();
   }
}
