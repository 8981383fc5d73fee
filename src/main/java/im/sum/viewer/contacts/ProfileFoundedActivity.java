/*
 * Shows a contact found by search and lets the user send that contact an authorization request.
 * The contact arrives as a parcelable extra built by getInstance and is taken from saved state
 * when the activity is recreated. After ButterKnife binds the views, the contact fills the title
 * and phone views, and the status views are refreshed on each resume. Tapping the request button
 * builds an AuthRequest for the contact's user name, shows a modal progress dialog and runs the
 * request on the current account's contacts client. On success the screen closes and a reset
 * broadcast is sent; on error a toast is shown.
 */
package im.sum.viewer.contacts;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.contact.contactlist.AuthRequest;
import im.sum.data_types.api.contact.contactlist.AuthResponse;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class ProfileFoundedActivity extends BaseActivity {
	private final static String TAG = ProfileFoundedActivity.class.getCanonicalName();

	public static String BROADCAST_ACTION = "im.sum.chat.Contact";
	/**
	 * The same key serves both the launch intent extra and the saved-instance bundle.
	 */
	private static String CONTACT_NAME = "founded_contact_item";

	@BindView(R.id.btn_auth_request)
	Button btnAuthRequest;

	@BindView(R.id.sum_out_view)
	SumOutView mSumOutView;

	@BindView(R.id.tv_title)
	TextView tvTitle;

	@BindView(R.id.tv_phone)
	TextView tvPhone;

	@BindView(R.id.iv_avatar)
	ImageView ivAvatar;

	@BindView(R.id.iv_status)
	ImageView ivStatus;

	@BindView(R.id.tv_status)
	TextView tvStatus;

	private ContactsItem contactsItem;
	private Dialog dialog;

	/**
	 * Builds the launch intent, carrying the item as a parcelable extra that onCreate reads back
	 * under CONTACT_NAME.
	 */
	public static Intent getInstance(Context context, ContactsItem contactsItem) {
		Intent intent = new Intent();
		intent.putExtra(CONTACT_NAME, contactsItem);
		intent.setClass(context, ProfileFoundedActivity.class);
		return intent;
	}

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactsItem = getIntent().getParcelableExtra(CONTACT_NAME);
		setContentView(R.layout.activity_profile_founded);

		ButterKnife.bind(this);
		// On recreation, for example after a rotation, the saved item replaces the one from the
		// launch intent.
		if (savedInstanceState != null) {
			contactsItem = savedInstanceState.getParcelable(CONTACT_NAME);
		}

		// SET FONTS
		final Typeface type = Typeface.createFromAsset(getAssets(), "fonts/helvetica_normal.otf");
		tvTitle.setTypeface(type);
		tvPhone.setTypeface(type);

		// INIT DATA ////////////////////////////////////////////////////////////////////////////////
		if(contactsItem.getPhoneNumber()!=null) {
			tvPhone.setText(contactsItem.getPhoneNumber());
		}
		else
			tvPhone.setText(contactsItem.getUserName());
		mSumOutView.setNumber(contactsItem.getUserName());
		tvTitle.setText(contactsItem.getTitle());

		btnAuthRequest.setOnClickListener(authListener);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(CONTACT_NAME, contactsItem);
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1); // cancel notification
		StaticData.isMyCall = false;

		// Status is re-read on every resume rather than once in onCreate.
		if(contactsItem!=null) {
			ivStatus.setImageResource(contactsItem.getStatus().getDrawable()); // status icon
			tvStatus.setText(contactsItem.getStatus().getValue()); // status name
		}
	}

	public void onBack(View view)
	{
		if (this != null && !this.isFinishing()){
			this.finish();
		}
	}

	/**
	 * Each tap creates a new request and a new dialog, and the new dialog replaces the one held in
	 * the dialog field.
	 */
	View.OnClickListener authListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
            AuthRequest connectRequest = new AuthRequest();
            connectRequest.setParameters(AuthRequest.Struct.CONTACT_LOGIN, contactsItem.getUserName());

            connectRequest.setCallBack(new AbstractInvoker<AuthResponse>() {
				@Override
				public void onSuccess(AuthResponse result) {
									if(ProfileFoundedActivity.this!=null)
									{
										// The dialog is dismissed before finish so it is not left
										// on a closing window.
										dissmissDialog(); // dismiss Dialog
										if (this != null && !ProfileFoundedActivity.this.isFinishing()) {
											ProfileFoundedActivity.this.finish(); // Exit the contact profile
										}
									}
									// Sent on every success, telling receivers of this action to
									// reset contact content, with the hide.contact.profile extra
									// set to 0.
									Intent in = new Intent("reset.contact.content");
									in.putExtra("hide.contact.profile", 0);
									sendBroadcast(in);
				}

				@Override
				public void onError(AuthResponse result){
					if (ProfileFoundedActivity.this != null)
					    {
						Log.d(TAG, result.toString());
						dissmissDialog(); // dismiss Dialog
						SToast.showFast(getResources().getString(R.string.dialog_proccess)); }
				}
			});
            // The dialog is shown before execute so it already exists when a callback tries to
            // dismiss it.
            startWaitingDialog();
            connectRequest.execute(account.getConnections().getContactsClient());
        }
	};

	private void startWaitingDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.smiles_dialog_layout);
		final TextView dialogTitleTV = (TextView) dialog.findViewById(R.id.tvSmilesDialogTitle);
		final ProgressBar mPbDialogMain = (ProgressBar) dialog.findViewById(R.id.indeterMinate);
		mPbDialogMain.setVisibility(View.VISIBLE);
		// Touches outside the dialog do not close it; a callback closes it through dissmissDialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void dissmissDialog(){
		// Does nothing when no dialog was created or the dialog is already hidden.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
