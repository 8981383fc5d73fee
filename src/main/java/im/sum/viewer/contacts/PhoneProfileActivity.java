/*
 * Screen showing one contact's profile: name, phone number, avatar and status, with a SumOutView
 * set to the contact's number. The contact arrives as a parcelable extra built by getInstance and
 * is read in onCreate. The status is refreshed on each onResume.
 */
package im.sum.viewer.contacts;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import im.sum.chat.BaseActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;
import im.sum.static_data.StaticData;

public class PhoneProfileActivity extends BaseActivity {

    private static final String TAG = PhoneProfileActivity.class.getCanonicalName();

    public static String BROADCAST_ACTION = "im.sum.chat.Contact";
    public static String CONTACT_NAME = "profile_contact_item";

    @BindView(R.id.iv_avatar)
    ImageView ivAvatar;
    @BindView(R.id.iv_status)
    ImageView ivStatus;
    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_phone)
    TextView tvPhone;
    @BindView(R.id.sv_message)
    SumOutView mSumOutView;

    private ContactsItem contact;

    /**
     * Builds the explicit intent that opens this screen; the contact travels under CONTACT_NAME,
     * the key onCreate reads back.
     */
    public static Intent getInstance(Context context, ContactsItem contact) {
        Intent intent = new Intent();
        intent.putExtra(CONTACT_NAME, contact);
        intent.setClass(context, PhoneProfileActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contact = getIntent().getParcelableExtra(CONTACT_NAME);

        setContentView(R.layout.activity_profile_phone);
        // Binding must follow setContentView, because the views are looked up in the layout it
        // inflates.
        ButterKnife.bind(this);

        Typeface contactNameTypeface = Typeface.createFromAsset(getAssets(), "fonts/helvetica_normal.otf");
        tvName.setTypeface(contactNameTypeface);
        tvPhone.setTypeface(contactNameTypeface);
        tvName.setText(contact.getTitle());
        // The user name is shown as the phone number and is also passed to mSumOutView below.
        tvPhone.setText(contact.getUserName());

        ivAvatar.setImageDrawable(contact.getAvatar());
        mSumOutView.setNumber(contact.getUserName());
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Each time the screen comes to the front it removes the notification posted with id 1 and
        // resets StaticData.isMyCall.
        notificationManager.cancel(1);
        StaticData.isMyCall = false;

        // Status is set here rather than in onCreate, so it is read again each time the screen
        // resumes.
        if (contact != null) {
            ivStatus.setImageResource(contact.getStatus().getDrawable());
            tvStatus.setText(contact.getStatus().getValue());
        }
    }

    /**
     * Closes the screen unless it is already finishing.
     */
    public void onBack(View v) {
        if (this != null && !isFinishing())
            finish();
    }

}
