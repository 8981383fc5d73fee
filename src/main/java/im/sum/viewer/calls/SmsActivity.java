/*
 * A screen for writing an SMS. The phone field can be pre-filled from a TEL_NUMBER extra set by
 * getSmsActivity, and the message field shows its character count as the user types. The contact
 * button opens a phone picker, and onActivityResult puts the chosen number into the phone field.
 * The account balance is refreshed each time the screen resumes.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Optional;

import im.sum.chat.BaseActivity;

public class SmsActivity extends BaseActivity {

	ImageButton btnBack;
	ImageButton btnSendSms;
	ImageButton btnGetContact;
	EditText etMainSmsText;
	TextView tvSymbolsLength;
	EditText etContactPhone;
	TextView mBalance;
	private Optional<String> number;
	/**
	 * Extra key shared by getSmsActivity, which writes it, and onCreate, which reads it.
	 */
	private static String NUMBER = "TEL_NUMBER";

	View.OnClickListener backButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener getContactListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
			contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			// Request code 1 is the value onActivityResult matches to recognise the picker's
			// reply.
			startActivityForResult(contactPickerIntent, 1);
		}
	};

	TextWatcher smsMainTextFiledListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The count is the whole field's length, spaces included: typing "Hi there" shows 8.
			tvSymbolsLength.setText(""+s.length());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String number = getIntent().getStringExtra(NUMBER);
		// A missing extra becomes an absent Optional, which leaves the phone field empty below.
		this.number = Optional.fromNullable(number);

		setContentView(R.layout.sl_sms_activity);
		Typeface myTypefaceContactNumber = Typeface.createFromAsset(this.getAssets(), "fonts/helvetica_normal.otf");
		Typeface myTypefaceMessageText = Typeface.createFromAsset(this.getAssets(), "fonts/helvetica_light.otf");
		btnBack = (ImageButton) this.findViewById(R.id.ib_back);
		btnSendSms = (ImageButton) this.findViewById(R.id.ib_send_sms);
		btnGetContact = (ImageButton) this.findViewById(R.id.ib_get_contact);
		etMainSmsText = (EditText) this.findViewById(R.id.et_main_sms_text);
		tvSymbolsLength = (TextView) this.findViewById(R.id.tv_symbols_length);
		etContactPhone = (EditText) this.findViewById(R.id.et_contact_phone);
		mBalance = (TextView) this.findViewById(R.id.tvBalance);

		btnBack.setOnClickListener(backButtonListener);
		btnGetContact.setOnClickListener(getContactListener);
		etMainSmsText.addTextChangedListener(smsMainTextFiledListener);

		etContactPhone.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etMainSmsText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		etContactPhone.setTypeface(myTypefaceContactNumber);
		etMainSmsText.setTypeface(myTypefaceMessageText);

		if(this.number.isPresent()) {
			etContactPhone.setText(this.number.get());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so the balance reflects changes made while another screen was in
		// front.
		mBalance.setText(getCurrentAccount().getBillingManager().getFormattedBalance());
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
			// Only a successful picker reply is handled; a cancelled pick leaves the phone field
			// unchanged.
			if (reqCode == 1) {
				if (resultCode == Activity.RESULT_OK) {
					Uri contactData = data.getData();
				    // The query asks for both the number and the display name, but only the number
				    // from the first row is written to the field.
				    String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME };
				    Cursor cursor =  getContentResolver().query(contactData, projection, null, null, null);
				    cursor.moveToFirst();

				    int  column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				    int  column2 = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

				    String number = cursor.getString(column);
				    cursor.getString(column2);
				    cursor.close();
					etContactPhone.setText(number);
				}
			}
	}

	/**
	 * Builds an explicit intent for this screen; a null tel leads to an absent number and an empty
	 * phone field.
	 */
	public static Intent getSmsActivity(Context context, String tel) {
		Intent intent = new Intent();
		intent.putExtra(NUMBER, tel);
		intent.setClass(context, SmsActivity.class);
		return intent;
	}
}
