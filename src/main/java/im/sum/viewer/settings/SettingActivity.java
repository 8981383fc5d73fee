/*
 * Shows a notification and media settings screen and keeps its toggles in step with a private
 * SharedPreferences file and with shared static flags. onCreate binds the views, applies a font
 * and registers the activity as listener for the four toggles. onResume reloads stored values into
 * the views each time the screen returns, and onCheckedChanged writes toggle changes back. Tapping
 * the tone row opens the system ringtone picker with request code 5; onActivityResult then stores
 * the chosen tone's title and URI and asks RingtonePlayer to update.
 */
package im.sum.viewer.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.sum.chat.BaseActivity;
import im.sum.notifications.RingtonePlayer;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    @BindView(R.id.lv_SmsSound)
    TextView mLvSmsSound;
    @BindView(R.id.back_btn)
    ImageButton mBack;
    @BindView(R.id.tvSoundSetting)
    TextView mTvSoundSetting;
    @BindView(R.id.tvSounds)
    TextView mTvSounds;
    @BindView(R.id.tvVibration)
    TextView mTvVibration;
    @BindView(R.id.tvSoundMessages)
    TextView mTvSoundMessages;
    @BindView(R.id.tvNotifications)
    TextView mTvNotifications;
    @BindView(R.id.tvNotifySmall)
    TextView mTvNotifySmall;
    @BindView(R.id.tvAnother)
    TextView mTvAnother;
    @BindView(R.id.tvSystemLanguage)
    TextView mTvSystemLanguage;
    @BindView(R.id.swSounds)
    ToggleButton mSwSounds;
    @BindView(R.id.swVibrations)
    ToggleButton mSwVibrations;
    @BindView(R.id.swExif)
    ToggleButton mSwExif;
    @BindView(R.id.swNotifications)
    ToggleButton mSwNotifications;
    private String TAG=SettingActivity.class.getSimpleName();
    private Typeface myTypeface;

    private final String SOUNDS="sounds";
    private final String VIBRATIONS="vibrations";
    private final String EXIT="exif";
    private final String SOUND_MESSAGES="sound_messages";
    private final String NOTIFICATIONS="notifications";
    private final String SOUND_MESSAGES_URI="sound_messages_uri";
    private final String FIRST_TIME="first_time_write";
    private String APPLICATION_SETTING="application_settings";

    private SharedPreferences sp;
    private String ringtone;

    /**
     * Builds an explicit intent for this screen; callers start it themselves.
     */
    public static Intent getInstance(Context context){
        Intent intent = new Intent();
        intent.setClass(context, SettingActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Binding must follow setContentView directly, since every later step uses the bound
        // fields.
        ButterKnife.bind(this);

        overridePendingTransition(R.anim.up_from_bottom, R.anim.anim_no_change);

        myTypeface = Typeface.createFromAsset(getAssets(), "fonts/helvetica_normal.otf");
        addStyleTextElements();
        // Listeners are attached before onResume sets the checked states, so those calls also
        // reach onCheckedChanged whenever they change a toggle's state.
        mSwSounds.setOnCheckedChangeListener(this);
        mSwExif.setOnCheckedChangeListener(this);
        mSwVibrations.setOnCheckedChangeListener(this);
        mSwNotifications.setOnCheckedChangeListener(this);
    }

    private void addStyleTextElements() {
        mLvSmsSound.setTypeface(myTypeface);
        mTvSoundSetting.setTypeface(myTypeface);
        mTvSounds.setTypeface(myTypeface);
        mTvVibration.setTypeface(myTypeface);
        mTvSoundMessages.setTypeface(myTypeface);
        mTvNotifications.setTypeface(myTypeface);
        mTvNotifySmall.setTypeface(myTypeface);
        mTvAnother.setTypeface(myTypeface);
        mTvSystemLanguage.setTypeface(myTypeface);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 5 matches the picker launched from onGeneral. A cancelled picker returns a
        // code other than RESULT_OK, and nothing changes.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null URI means no tone was picked. The field is cleared, but the stored
            // preferences keep the previous tone.
            if (uri != null) {
                this.ringtone = uri.toString();
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                String name=ringtone.getTitle(getApplicationContext());
                mLvSmsSound.setText(name);
                // The display title and the URI go under separate keys. RingtonePlayer is asked to
                // update only after both commits have finished.
                putDataIntoPreferences(SOUND_MESSAGES,name);
                putDataIntoPreferences(SOUND_MESSAGES_URI,this.ringtone);
                RingtonePlayer.getInstance().updateRingtone();
            } else {
                this.ringtone = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume rereads the file, so values changed elsewhere appear here. Absent keys fall
        // back to off, and to the text Default tone for the tone row.
        sp = getSharedPreferences(APPLICATION_SETTING, Context.MODE_PRIVATE);

        boolean isSounds=sp.getBoolean(SOUNDS, false);
        boolean isVibration=sp.getBoolean(VIBRATIONS, false);
        boolean isExif=sp.getBoolean(EXIT, false);
        String messages=sp.getString(SOUND_MESSAGES, "Default tone");
        boolean isNotifications=sp.getBoolean(NOTIFICATIONS, false);
        SUMApplication.isAutoLoginEnabled();

        mSwSounds.setChecked(isSounds);
        mSwVibrations.setChecked(isVibration);
        mSwExif.setChecked(isExif);
        mLvSmsSound.setText(messages);
        mSwNotifications.setChecked(isNotifications);

        sp = getSharedPreferences(APPLICATION_SETTING, Context.MODE_PRIVATE);
        // FIRST_TIME stays absent until a toggle handler stores false. Until then, sound and
        // vibration are switched on and exif off, after the stored values were applied.
        Boolean isFirstTimeWrite = sp.getBoolean(FIRST_TIME, true);
        // defaults shown until the user changes any switch
        if (isFirstTimeWrite) {
            mSwSounds.setChecked(true);
            mSwVibrations.setChecked(true);
            mSwExif.setChecked(false);
        }
    }

    private void putDataIntoPreferences(String param, boolean isChecked) {
        sp = getSharedPreferences(APPLICATION_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(param, isChecked);
        // commit writes synchronously, so a read that follows sees the value. The handlers call
        // this several times per change, and each call is a separate write.
        ed.commit();
    }

    private void putDataIntoPreferences(String param, String value) {
        sp = getSharedPreferences(APPLICATION_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(param, value);
        ed.commit();
    }

    @OnClick({R.id.back_btn,R.id.lv_SmsSound})
    public void onGeneral(View view) {
        // One handler serves both clickable views, told apart by id.
        switch (view.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.lv_SmsSound:
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    // A null existing URI opens the picker with no tone preselected.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    startActivityForResult(intent, 5);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // The sound and vibration branches save the sound, vibration and exif states plus
        // FIRST_TIME false. The exif branch saves only its own key and FIRST_TIME, but like the
        // others it refreshes the shared audio and vibration flags. The notifications branch saves
        // only its own key.
        switch (view.getId()) {
            case R.id.swSounds:
                putDataIntoPreferences(SOUNDS,isChecked);
                putDataIntoPreferences(VIBRATIONS,mSwVibrations.isChecked());
                putDataIntoPreferences(EXIT,mSwExif.isChecked());
                putDataIntoPreferences(FIRST_TIME, false);
                StaticData.NOTIFICATION_AUDIO=isChecked;
                SUMApplication.setVibration(mSwVibrations.isChecked());

                break;
            case R.id.swVibrations:


                // Only this branch also updates the local configuration object and saves it, in
                // addition to the preference file.
                SUMApplication.app().getLocalConfiguration().setVibration(isChecked).save();

                putDataIntoPreferences(VIBRATIONS, isChecked);
                putDataIntoPreferences(FIRST_TIME, false);
                putDataIntoPreferences(SOUNDS,mSwSounds.isChecked());

                putDataIntoPreferences(EXIT,mSwExif.isChecked());

                SUMApplication.setVibration(isChecked);
                StaticData.NOTIFICATION_AUDIO = mSwSounds.isChecked();
                break;
            case R.id.swExif:
                putDataIntoPreferences(EXIT,isChecked);
                putDataIntoPreferences(FIRST_TIME, false);
                StaticData.NOTIFICATION_AUDIO=mSwSounds.isChecked();
                SUMApplication.setVibration(mSwVibrations.isChecked());
                // Within this screen SAVE_EXIF is assigned only here, so it follows the toggle
                // only after the toggle changes.
                StaticData.SAVE_EXIF=mSwExif.isChecked();
                break;
            case R.id.swNotifications:
                // Written without touching FIRST_TIME or any shared flag.
                putDataIntoPreferences(NOTIFICATIONS, isChecked);
                break;
        }
    }
}
