/*
 * Shows and edits the current account's profile: phone, first and last name, email, postal
 * address, about text, nickname, birthday, status message and avatar. On create, the fields are
 * filled either from the profile the account already holds or from a GetProfileRequest. Text
 * watchers are attached only after that fill, so that user edits, not the fill, switch the top bar
 * to save/discard mode. Saving sends the status message and, when the field checks pass, a
 * SetProfileRequest in which empty fields travel as a single space. The avatar can be taken with
 * the camera or picked from the gallery; either way it is cropped square by UCrop, re-encoded as
 * Base64 JPEG and uploaded, or it can be cleared with the EMPTY_AVATAR value.
 */
package im.sum.viewer.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Profile;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.profile.GetProfileRequest;
import im.sum.data_types.api.profile.GetProfileResponse;
import im.sum.data_types.api.profile.SetAvatarRequest;
import im.sum.data_types.api.profile.SetAvatarResponse;
import im.sum.data_types.api.profile.SetProfileRequest;
import im.sum.data_types.api.profile.SetProfileResponse;
import im.sum.data_types.api.profile.SetStatusMessageRequest;
import im.sum.data_types.api.profile.SetStatusMessageResponse;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.permissions.PermissionHelper;
import im.sum.store.SUMApplication;
import im.sum.utils.ImageResizeManager;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.OkDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.hockeyapp.android.Tracking;

/**
 * Uses BaseActivity for getCurrentAccount() and for the IS_STILL_IN_APPLICATION flag. This class
 * sets that flag false in onResume, and true after showing the avatar dialog and on every activity
 * result.
 */
public class UserProfileActivity extends BaseActivity {

    /**
     * Request code checked in onActivityResult. A result with this code is turned into a file path
     * and passed straight to setAvatarImage, with no crop step.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Request code for the camera intent. Its result is sent on to UCrop and is not uploaded
     * directly.
     */
    private static int RESULT_TAKE_PHOTO = 2;
    /**
     * Static, so all instances of the activity share it. It is set when the camera item is chosen,
     * or lazily when a gallery pick returns, and serves as UCrop's destination (and also as its
     * source for camera shots).
     */
    static File tempFilePath;
    private static String TAG = "UserProfileActivity";
    /**
     * Holds the Base64 avatar payload while the upload request is built. The image path sets it to
     * null right after the upload task is started.
     */
    public volatile String tempAvatarString;
    /**
     * Sentinel passed to setAvatarImage in place of a file path to mean "clear the avatar". The
     * same value is also sent to the server as the avatar content.
     */
    final String EMPTY_AVATAR = "IA==";
    ImageView myAvatarImageView;
    Button myAvatarTakePhotoButton;
    ImageButton backBtn;

    ImageButton ibProfileClear;
    ImageButton ibProfileSave;

    EditText etPhoneNumber;
    EditText etFirstName;
    EditText etLastName;
    EditText etEmail;
    EditText etPostalAddress;
    EditText etAbout;
    EditText etNickName;
    EditText etStatusMessage;

    /**
     * Filled only by the date picker callback, in year-month-day form; no text watcher is attached
     * to it.
     */
    EditText dateOfBirdthET;
    LinearLayout llTopMain;
    RelativeLayout rlTopSaveDiscard;
    /**
     * Snapshot of the profile as loaded. The clear button restores the fields from it, and a
     * successful save writes the new values into it.
     */
    Profile tempProfile;
    /**
     * Read from the account in onCreate. When it is null the profile is fetched from the server;
     * otherwise the fields are filled from it directly.
     */
    Profile userProfile;
    /**
     * Replaced by a new dialog on each showWaitingDialog call. The save callbacks look up its
     * title and progress views, so they expect it to have been shown first.
     */
    Dialog waitingDialog;
    /**
     * Id passed to showDialog and matched in onCreateDialog to build the birthday picker.
     */
    int DIALOG_DATE = 1;
    /**
     * Start date for the picker. onDateSet overwrites it. myMonth is zero-based as
     * DatePickerDialog expects, so 2 means March.
     */
    int myYear = 2011;
    int myMonth = 2;
    int myDay = 3;
    /**
     * On finger down, offers the phone dialog. It returns false so the EditText still receives the
     * touch and gets focus and a cursor as usual.
     */
    View.OnTouchListener phoneTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                createPhoneDialog();
            }
            return false;
        }
    };
    /**
     * Saves when the editor action comes with a key-down event. The event is null unless an Enter
     * key triggered the action, and in that case nothing is saved and the action is not consumed.
     */
    TextView.OnEditorActionListener phoneActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean processed = false;
            {
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    saveFields();
                    processed = true;
                }
            }
            return processed;
        }
    };
    /**
     * Shows a dialog whose item index picks the avatar source: 0 camera, 1 gallery pick, 2 remove
     * avatar.
     */
    View.OnClickListener getAvatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("ACTIVITY_START_TIME", "still in aplication true");
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UserProfileActivity.this,
                    R.style.AlertDialogTheme));
            builder.setTitle(R.string.delete_avatar_title)
                    .setItems(R.array.takePhotoDialogItems, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    //if user has no permission to use camera - request permission
                                    PermissionHelper.getPermission(UserProfileActivity.this, Manifest.permission.CAMERA);

                                    final Intent cameraIntent = new Intent(
                                            MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Utils.generateUploadPicturePath may return null. In that
                                    // case a toast is shown and the intent carries no
                                    // EXTRA_OUTPUT, but the launch checks below still run.
                                    tempFilePath = Utils.generateUploadPicturePath();
                                    if (tempFilePath != null) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFilePath));
                                        } else {
                                            Uri uriForTakePhoto = FileProvider.getUriForFile(UserProfileActivity.this,
                                                    UserProfileActivity.this.getApplicationContext().getPackageName() + ".provider", tempFilePath);
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForTakePhoto);
                                        }
                                    } else {
                                        //Show toast
                                        SToast.showFast(UserProfileActivity.this.getString(R.string.can_t_create_avatar_file));
                                    }
                                    // resolveActivity returns null when no installed app handles
                                    // image capture; the user is then told there is no camera.
                                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                        if (PermissionHelper.isPermissionGranted(UserProfileActivity.this, Manifest.permission.CAMERA)) {
                                            startActivityForResult(cameraIntent, RESULT_TAKE_PHOTO);
                                        }
                                    } else {
                                        String title = getResources().getString(R.string.alert_no_camera_title);
                                        String text = getResources().getString(R.string.alert_no_camera_text);
                                        // show dialog to tell user no camera to use

                                        final OkDialog okDialog = new OkDialog(UserProfileActivity.this, title, text);
                                        okDialog.show();
                                    }
                                    break;
                                case 1:
                                    // The picker's result returns with Crop.REQUEST_PICK and is
                                    // handled in onActivityResult.
                                    Crop.pickImage(UserProfileActivity.this);
                                    break;
                                case 2:
                                    // Sends the sentinel instead of a path, which makes
                                    // setAvatarImage upload the empty avatar.
                                    setAvatarImage(EMPTY_AVATAR);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.create().show();
            IS_STILL_IN_APPLICATION = true;
        }
    };
    View.OnClickListener backButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            go_to_main();
        }
    };

    /**
     * Builds an explicit intent for this activity; the caller has to start it.
     */
    public static Intent getInstance(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UserProfileActivity.class);
        return intent;
    }

    /**
     * The status message request is built and executed every time, before and apart from the field
     * check. The waiting dialog and the main top bar appear only when checkFiledsCorrect passes,
     * and the profile request is executed under that same condition.
     */
    private void saveFields() {
        if (checkFiledsCorrect()) {
            showMainTopLayout();
            showWaitingDialog();
        }
        SetStatusMessageRequest setStatusMessageRequest = new SetStatusMessageRequest();
        setStatusMessageRequest.setParameters(SetStatusMessageRequest.Struct.STATUSMESSAGE, etStatusMessage.getText().toString());
        setStatusMessageRequest.setCallBack(new AbstractInvoker<SetStatusMessageResponse>() {
            @Override
            public void onSuccess(SetStatusMessageResponse response) {
                // Reads the status field again when the response arrives, not the value that was
                // sent.
                SUMApplication.app().getAccountManager().getCurrentAccount()
                        .setStatusMessage(etStatusMessage.getText().toString());
            }
        });
        setStatusMessageRequest.execute(getCurrentAccount().getConnections().getAuthClient());

        // The values are captured in final locals so the success callback stores exactly what was
        // sent, even if the fields change while the request is in flight.
        final SetProfileRequest profileRequest = new SetProfileRequest();
        final String firstName = etFirstName.getText().toString();
        final String lastName = etLastName.getText().toString();
        final String dateOfBirdth = dateOfBirdthET.getText().toString();
        final String address = etPostalAddress.getText().toString();
        final String about = etAbout.getText().toString();
        final String email = etEmail.getText().toString();
        final String phone = etPhoneNumber.getText().toString();
        final String nickname = etNickName.getText().toString();
        Log.d(TAG, dateOfBirdth);

        // convertClientData turns an empty string into a single space, which the server uses for
        // an empty field.
        profileRequest.setParameters(SetProfileRequest.Struct.LASTNAME, convertClientData(lastName));
        profileRequest.setParameters(SetProfileRequest.Struct.FIRSTNAME, convertClientData(firstName));
        // Example: "bob" is left out because it has only three characters. "5551234" is left out
        // because it matches Patterns.PHONE. "bobby" is sent.
        if (!isValidCellPhone(nickname)) {
            if (nickname.length() > 3) {
                profileRequest.setParameters(SetProfileRequest.Struct.NICKNAME, convertClientData(nickname));
            }
        }
        profileRequest.setParameters(SetProfileRequest.Struct.PHONE, convertClientData(phone));
        profileRequest.setParameters(SetProfileRequest.Struct.BIRTHDAY, convertClientData(dateOfBirdth));
        profileRequest.setParameters(SetProfileRequest.Struct.MAIL, convertClientData(email));
        profileRequest.setParameters(SetProfileRequest.Struct.ADDRESS, convertClientData(address));
        profileRequest.setParameters(SetProfileRequest.Struct.ABOUT, convertClientData(about));

        // The nickname is in the request only when it passes the checks above. On success every
        // field is also written to the local profiles below.
        profileRequest.setCallBack(new AbstractInvoker<SetProfileResponse>() {
            // Shows the saved message and hides the spinner. It then copies the sent values into
            // tempProfile and into the account's profile, so the clear button and later visits
            // show them. The nickname is stored locally even when it was left out of the request.
            @Override
            public void onSuccess(SetProfileResponse response) {
                ((TextView) waitingDialog.findViewById(R.id.tvDialogWaitingTitle)).setText(getResources().getString(R.string.please_wait_saved));
                waitingDialog.findViewById(R.id.progressBarLoadingUserProfile).setVisibility(View.GONE);

                // Re-reads the account's profile because userProfile was null in onCreate when the
                // profile had to be fetched.
                userProfile = getCurrentAccount().getProfile();
                if (userProfile == null)
                    Log.d("ProfileTest", "user==null");
                if (tempProfile == null)
                    Log.d("ProfileTest", "tempProfile==null");
                tempProfile.setPhone(phone);

                tempProfile.setFirstName(firstName);
                tempProfile.setLastName(lastName);
                tempProfile.setDateBirdth(dateOfBirdth);
                tempProfile.setEmail(email);
                tempProfile.setAddress(address);
                tempProfile.setAbout(about);
                tempProfile.setNickname(nickname);

                userProfile.setPhone(phone);
                userProfile.setPhone(phone);
                userProfile.setFirstName(firstName);
                userProfile.setLastName(lastName);
                userProfile.setDateBirdth(dateOfBirdth);
                userProfile.setEmail(email);
                userProfile.setAddress(address);
                userProfile.setAbout(about);
                userProfile.setNickname(nickname);
                dissmisWaitingDialog();
            }

            // Shows the error text and runs the field check again to mark invalid fields with the
            // error background before closing the dialog.
            @Override
            public void onError(SetProfileResponse response) {
                ((TextView) waitingDialog.findViewById(R.id.tvDialogWaitingTitle)).setText(getResources().getString(R.string.please_wait_wrong));
                waitingDialog.findViewById(R.id.progressBarLoadingUserProfile).setVisibility(View.GONE);
                checkFiledsCorrect();
                dissmisWaitingDialog();
            }
        });
        if (checkFiledsCorrect())
            profileRequest.execute(getCurrentAccount().getConnections().getAuthClient());

    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_profile);
        // Keeps the soft keyboard hidden when the window gets focus, so it does not open over the
        // form on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        myAvatarImageView = (ImageView) findViewById(R.id.myAvatarImageView);
        myAvatarTakePhotoButton = (Button) findViewById(R.id.myAvatarTakePhotoButton);
        backBtn = (ImageButton) findViewById(R.id.ibProfileBackBtn);
        dateOfBirdthET = (EditText) findViewById(R.id.etDateOfBirdth);
        ibProfileClear = (ImageButton) findViewById(R.id.ibProfileClear);
        ibProfileSave = (ImageButton) findViewById(R.id.ibProfileSave);
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPostalAddress = (EditText) findViewById(R.id.etPostalAddress);
        etAbout = (EditText) findViewById(R.id.etAbout);
        etNickName = (EditText) findViewById(R.id.etNickName);
        etStatusMessage = (EditText) findViewById(R.id.etStatusMessage);
        llTopMain = (LinearLayout) findViewById(R.id.llTopMain);
        rlTopSaveDiscard = (RelativeLayout) findViewById(R.id.rlTopSaveDiscard);
        userProfile = getCurrentAccount().getProfile();
        myAvatarImageView.setOnClickListener(getAvatarListener);
        myAvatarTakePhotoButton.setOnClickListener(getAvatarListener);
        backBtn.setOnClickListener(backButtonListener);
        ibProfileClear.setOnClickListener(clearFieldsListener);
        ibProfileSave.setOnClickListener(saveFieldsListener);
        etPhoneNumber.setOnTouchListener(phoneTouchListener);
        etPhoneNumber.setOnEditorActionListener(phoneActionListener);
        setInfornFieldsFromServer();
    }

    /**
     * Called only after the fields are filled, so the programmatic setText calls in fillTextFields
     * do not switch to the save/discard bar. The phone field gets the watcher that adds a plus
     * sign, and the birthday field gets none.
     */
    private void setTextWatcherEditText() {
        etFirstName.addTextChangedListener(new myTextWatcher(etFirstName));
        etPhoneNumber.addTextChangedListener(new phoneTextWatcher(etPhoneNumber));
        etLastName.addTextChangedListener(new myTextWatcher(etLastName));
        etEmail.addTextChangedListener(new myTextWatcher(etEmail));
        etPostalAddress.addTextChangedListener(new myTextWatcher(etPostalAddress));
        etAbout.addTextChangedListener(new myTextWatcher(etAbout));
        etNickName.addTextChangedListener(new myTextWatcher(etNickName));
        etStatusMessage.addTextChangedListener(new myTextWatcher(etStatusMessage));

    }

    // The server keeps an empty field as a single space
    private String convertSeverData(String data) {
        if (data.length() == 1 && data.equals(" ")) {
            data = "";
        }
        return data;
    }

    /**
     * Reverses convertSeverData for sending. An empty string becomes one space; anything else,
     * including a single space, is sent unchanged, so "" and " " reach the server alike.
     */
    private String convertClientData(String data) {
        if (data.length() == 0)
            data = " ";
        return data;
    }

    /**
     * Swaps the top bars so that only the save/discard bar is visible; showMainTopLayout swaps
     * them back.
     */
    private void showSaveDiscardLayout() {
        llTopMain.setVisibility(View.GONE);
        rlTopSaveDiscard.setVisibility(View.VISIBLE);
    }

    private void showMainTopLayout() {
        llTopMain.setVisibility(View.VISIBLE);
        rlTopSaveDiscard.setVisibility(View.GONE);
    }

    /**
     * The dialog exists only after showWaitingDialog has run, so a null reference is skipped.
     */
    private void dissmisWaitingDialog() {
        if (waitingDialog != null)
            waitingDialog.dismiss();
    }

    /**
     * Reads the device's line number. Only when it is non-null and longer than three characters
     * does it hide the keyboard and show DialogUserProfile, which is given the phone field.
     */
    private void createPhoneDialog() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = tMgr.getLine1Number();
        if (mPhoneNumber != null && mPhoneNumber.length() > 3) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DialogFragment dialog = new DialogUserProfile(UserProfileActivity.this, etPhoneNumber);
            dialog.show(ft, "");
        }

    }

    /**
     * A touch outside does not close the dialog. Because the field is overwritten on each call,
     * dissmisWaitingDialog reaches only the most recent dialog.
     */
    private void showWaitingDialog() {
        waitingDialog = new Dialog(UserProfileActivity.this);
        waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingDialog.setContentView(R.layout.dialog_progress_loading);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    /**
     * Marks failing fields with the error background and returns false. It never resets
     * backgrounds; the text watchers do that as the user types.
     */
    private boolean checkFiledsCorrect() {
        boolean isRight = true;
        if (etFirstName.getText().toString().length() < 1 && etFirstName.getText().toString().length() != 0) {
            etFirstName.setBackgroundResource(R.drawable.textfild_error);
            isRight = false;
        }
        if (etLastName.getText().toString().length() < 1 && etLastName.getText().toString().length() != 0) {
            etLastName.setBackgroundResource(R.drawable.textfild_error);
            isRight = false;
        }
        // Fewer than four characters fails with no message. Four or more that trim to fewer than
        // four fail with a toast. Example: "ab" only turns red, while "  ab  " (length 6, trimmed
        // 2) also shows the toast.
        if (etNickName.getText().toString().length() < 4) {
            etNickName.setBackgroundResource(R.drawable.textfild_error);
            isRight = false;
        } else if (etNickName.getText().toString().trim().length() < 4) {
            etNickName.setBackgroundResource(R.drawable.textfild_error);
            isRight = false;
            SToast.showFast(getString(R.string.nick_name_wrong));
        }
        return isRight;
    }

    /**
     * Throws away the edits by restoring the fields from tempProfile and the status from the
     * account. Those setText calls fire the watchers, which show the save/discard bar, so
     * showMainTopLayout has to run last to return to the main bar.
     */
    View.OnClickListener clearFieldsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            etStatusMessage.setText(convertSeverData(getCurrentAccount().getStatusMessage()));
            if (tempProfile != null) {
            etPhoneNumber.setText(convertSeverData(tempProfile.getPhone()));
            etFirstName.setText(convertSeverData(tempProfile.getFirstName()));
            etLastName.setText(convertSeverData(tempProfile.getLastName()));
            etEmail.setText(convertSeverData(tempProfile.getEmail()));
            etPostalAddress.setText(convertSeverData(tempProfile.getAddress()));
            etAbout.setText(convertSeverData(tempProfile.getAbout()));
            dateOfBirdthET.setText(convertSeverData(tempProfile.getDateBirdth()));
            etNickName.setText(convertSeverData(tempProfile.getNickname()));
            }
            showMainTopLayout();
        }
    };

    View.OnClickListener saveFieldsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveFields();
        }
    };

    /**
     * The account's avatar is shown unless it is null or reports a minimum height of zero; in
     * either of those cases the default white avatar is used.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IS_STILL_IN_APPLICATION = false;
        // Paired with Tracking.stopUsage in onPause.
        Tracking.startUsage(this);
        Drawable avatar = SUMApplication.app().getAccountManager().getCurrentAccount().getAvatar();
        if (avatar != null && avatar.getMinimumHeight() != 0) {
            myAvatarImageView.setImageDrawable(avatar);
        } else {
            myAvatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
        }
    }

    @Override
    protected void onPause() {
        Tracking.stopUsage(this);
        super.onPause();
    }

    /**
     * With no cached profile, it fetches the profile behind a waiting dialog and does the fill,
     * snapshot and watcher setup in the callback. Otherwise it does the same steps at once from
     * userProfile.
     */
    private void setInfornFieldsFromServer() {
        if (userProfile == null) {
            showWaitingDialog();
            GetProfileRequest profileRequest = new GetProfileRequest();
            profileRequest.setCallBack(new AbstractInvoker<GetProfileResponse>() {
                @Override
                public void onSuccess(GetProfileResponse response) {
                    super.onSuccess(response);
                    // The DATA parameter holds the profile as JSON text, which is parsed into a
                    // new Profile.
                    String jdata = response.getParameter(GetProfileResponse.Struct.DATA);
                    Profile profile = new Profile().parseJSONObject(jdata);
                    Log.d(TAG, " " + profile.getFirstName().length() + " " + profile.getNickname().length());
                    // Fills the fields before attaching the watchers, then stores the profile in
                    // the account so the next visit takes the cached branch.
                    fillTextFields(profile);
                    tempProfile = profile;
                    setTextWatcherEditText();
                    waitingDialog.dismiss();
                    showMainTopLayout();
                    getCurrentAccount().setProfile(profile);
                }

                // On timeout or error only the dialog closes. The fields stay empty and no
                // watchers are attached, so later edits do not bring up the save/discard bar.
                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    dissmisWaitingDialog();
                }

                @Override
                public void onError(GetProfileResponse response) {
                    dissmisWaitingDialog();
                }
            });
            profileRequest.execute(getCurrentAccount().getConnections().getAuthClient());
        } else {
            fillTextFields(userProfile);
            String currentStatusMessage = SUMApplication.app().getAccountManager().getCurrentAccount().getStatusMessage();
            // The status message is shown only when it is present and is not the single-space
            // empty marker.
            if (currentStatusMessage != null && !currentStatusMessage.contentEquals(" "))
                etStatusMessage.setText(currentStatusMessage);
            tempProfile = userProfile;
            setTextWatcherEditText();
            showMainTopLayout();
        }

    }

    /**
     * Only the eight profile fields are filled, each through convertSeverData; the status message
     * is handled by the callers.
     */
    private void fillTextFields(Profile profile) {
        etPhoneNumber.setText(convertSeverData(profile.getPhone()));
        etFirstName.setText(convertSeverData(profile.getFirstName()));
        etLastName.setText(convertSeverData(profile.getLastName()));
        etEmail.setText(convertSeverData(profile.getEmail()));
        etPostalAddress.setText(convertSeverData(profile.getAddress()));
        etAbout.setText(convertSeverData(profile.getAbout()));
        dateOfBirdthET.setText(convertSeverData(profile.getDateBirdth()));
        etNickName.setText(convertSeverData(profile.getNickname()));
    }

    /**
     * Opens the birthday date picker through the activity's managed dialogs; onCreateDialog builds
     * it for DIALOG_DATE.
     */
    public void showTimePickerDialog(View v) {

        showDialog(DIALOG_DATE);
    }

    /**
     * Pads a day or month to two digits: 3 becomes "03", 12 stays "12".
     */
    private String dateZeroFormat(int daymonth) {
        if (daymonth < 10) {
            return "0" + daymonth;
        } else
            return "" + daymonth;
    }

    /**
     * Stores the picked values in myYear, myMonth and myDay, which onCreateDialog uses as the
     * picker's starting date.
     */
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myYear = year;
            myMonth = monthOfYear;
            myDay = dayOfMonth;
            // Written as year-month-day, e.g. 2011, 2, 3 gives "2011-03-03". The picker's month is
            // zero-based, so one is added.
            dateOfBirdthET.setText(myYear + "-" + dateZeroFormat(myMonth + 1) + "-" + dateZeroFormat(myDay));
            // The birthday field has no text watcher, so this method switches to the save/discard
            // bar and resets the field's background itself.
            showSaveDiscardLayout();
            dateOfBirdthET.setBackgroundResource(R.drawable.textfild);
        }
    };


    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DATE) {
            return new DatePickerDialog(this, myCallBack, myYear, myMonth, myDay);
        } else {
            return super.onCreateDialog(id);
        }
    }


    /**
     * Leaves through the normal back handling; unsaved edits are not saved.
     */
    void go_to_main() {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IS_STILL_IN_APPLICATION = true;
        // This path sends the resolved picture path directly to setAvatarImage.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            String picturePath = Utils.getPicturePath(data, this);

            setAvatarImage(picturePath);
        } else if (requestCode == RESULT_TAKE_PHOTO && resultCode == RESULT_OK) {
            if (tempFilePath != null) {
                // The camera file is both the crop's source and its destination, so the cropped
                // image overwrites the photo. Nothing happens if tempFilePath is null.
                UCrop.of(Uri.fromFile(tempFilePath), Uri.fromFile(tempFilePath))
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(720, 720)
                        .start(this);
            }
        } else if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            // Creates the destination file when the gallery route is used without an earlier
            // camera attempt; both the URI and the path must be non-null to crop.
            if (tempFilePath == null) {
                tempFilePath = Utils.generateUploadPicturePath();
            }
            if (data.getData()!=null && tempFilePath!=null) {
                    UCrop.of(data.getData(), Uri.fromFile(tempFilePath))
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(720, 720)
                            .start(this);
            }
        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            // The destination was built with Uri.fromFile, so getPath() gives a file path that
            // setAvatarImage can load.
            setAvatarImage(resultUri.getPath());
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            Log.d("AvatarCrop", "crop error: " + cropError);
            SToast.showFast(getString(R.string.save_avatar_error));
        }
    }

    /**
     * A null path does nothing. The sentinel path clears the avatar; any other path is loaded,
     * re-encoded and uploaded. Failures are logged and reported with a toast.
     */
    private void setAvatarImage(String picturePath) {
        if (picturePath != null) {
            try {
                if (!EMPTY_AVATAR.contentEquals(picturePath)) {

                    // The image is loaded through ImageResizeManager with the same 720 by 720
                    // bound used for the crop.
                    ImageResizeManager imageManagerForPictureToSend = new ImageResizeManager(this, 720, 720);
                    Bitmap tempMyAvatar = imageManagerForPictureToSend.getFromFile(picturePath);
                    // The preview drawable is made now but shown, and stored on the account, only
                    // in onSuccess.
                    final Drawable avatarPreview = new BitmapDrawable(tempMyAvatar);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    // Compressed as JPEG at quality 100. Base64.DEFAULT inserts line breaks into
                    // the encoded text.
                    tempMyAvatar.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                    tempAvatarString = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
                    final SetAvatarRequest setAvatarRequest = new SetAvatarRequest();

                    setAvatarRequest.setParameters("avatar",
                            tempAvatarString);
                    setAvatarRequest.setCallBack(new AbstractInvoker<SetAvatarResponse>() {
                        @Override
                        public void onSuccess(SetAvatarResponse response) {
                            Log.d("SetAvatarTest", "success: " + response);
                            myAvatarImageView.setImageDrawable(avatarPreview);
                            SUMApplication.app().getAccountManager().getCurrentAccount().setAvatar(avatarPreview);
                            dissmisWaitingDialog();
                            showMainTopLayout();
                        }

                        @Override
                        public void onError(SetAvatarResponse response) {
                            Log.d("SetAvatarTest", "error: " + response);
                            dissmisWaitingDialog();
                            SToast.showFast(getString(R.string.save_avatar_error));
                        }
                    });
                    setAvatarRequest.setWaitingTime(10000);

                    // The request is executed from doInBackground, off the main thread. The task's
                    // return value and onPostExecute play no part in the outcome, which arrives
                    // through the request callbacks.
                    AsyncTask task = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String msg = "";
                            setAvatarRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                            return msg;
                        }

                        @Override
                        protected void onPostExecute(String msg) {

                        }
                    }.execute(null, null, null);

                    // Cleared once the value has been handed to setParameters above.
                    tempAvatarString = null;
                    bao.close();
                    // The account's avatar is replaced only in onSuccess, once the server confirms.
                    Log.d("charNumTest", "665");

                } else {
                    // Sends the sentinel as the avatar value. On success the default white avatar
                    // is shown and stored on the account in place of the old one.
                    tempAvatarString = "IA==";
                    final SetAvatarRequest setAvatarRequest = new SetAvatarRequest();
                    setAvatarRequest.setParameters("avatar", tempAvatarString);
                    setAvatarRequest.setCallBack(new AbstractInvoker<SetAvatarResponse>() {
                        @Override
                        public void onSuccess(SetAvatarResponse response) {
                            myAvatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
                            SUMApplication.app().getAccountManager().getCurrentAccount().setAvatar(Resources.Avatar.SMALL_WHITE);
                            dissmisWaitingDialog();
                            showMainTopLayout();
                        }

                        @Override
                        public void onError(SetAvatarResponse response) {
                            dissmisWaitingDialog();
                            SToast.showFast(getString(R.string.save_avatar_error));
                        }
                    });
                    setAvatarRequest.setWaitingTime(10000);

                    AsyncTask task = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String msg = "";
                            setAvatarRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                            return msg;
                        }

                        @Override
                        protected void onPostExecute(String msg) {

                        }
                    }.execute(null, null, null);
                }
            } catch (Exception e) {
                // Any exception while loading, encoding or setting up the request is logged and
                // reported with a toast. Utils.writeLog also gets the line number from index 2 of
                // the current thread's stack trace.
                Log.d("AvatarCrop", "exception: " + e);
                SToast.showFast(getString(R.string.save_avatar_error));
                Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
            }
        }
    }

    /**
     * The whole string must match Patterns.PHONE. Example: "+1 555-1234" matches and "bobby" does
     * not.
     */
    public boolean isValidCellPhone(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    /**
     * Attached to every text field except the phone and birthday fields. Before each change it
     * shows the save/discard bar and may reset the field's error background.
     */
    class myTextWatcher implements TextWatcher {
        EditText edittext;

        public myTextWatcher(EditText edittext) {
            this.edittext = edittext;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            showSaveDiscardLayout();
            checkEmail(s, count);
        }

        private void checkEmail(CharSequence s, int count) {
            if (edittext.getId() == etEmail.getId()) {
                if (isEmailValid(etEmail.getText().toString())) {
                    etEmail.setBackgroundResource(R.drawable.textfild);
                }
            } else {
                // s is the old text and count is the number of characters being replaced. The
                // reset is skipped only when the old text is exactly one space and nothing is
                // replaced.
                if (count >= 1 || !s.toString().equals(" ")) {
                    edittext.setBackgroundResource(R.drawable.textfild);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Used only for the phone field: it resets the error background, switches the bar, and keeps a
     * leading plus sign on digit-only input.
     */
    class phoneTextWatcher implements TextWatcher {
        EditText edittext;

        public phoneTextWatcher(EditText edittext) {
            this.edittext = edittext;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            showSaveDiscardLayout();
            checkEmail(s, count);
        }

        /**
         * Same check as in myTextWatcher. Since this watcher is attached only to the phone field,
         * the non-email branch is the one taken.
         */
        private void checkEmail(CharSequence s, int count) {
            if (edittext.getId() == etEmail.getId()) {
                if (isEmailValid(etEmail.getText().toString())) {
                    etEmail.setBackgroundResource(R.drawable.textfild);
                }
            } else {
                if (count >= 1 || !s.toString().equals(" ")) {
                    edittext.setBackgroundResource(R.drawable.textfild);
                }
            }
        }


        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // When the change starts at index 0 and the text is numeric, a plus is prepended and
            // the cursor moved to the end. Example: typing "5" into the empty field gives "+5".
            // The setText call runs this watcher again on the new text.
            if (start == 0 && StringUtils.isNumeric(charSequence.toString())) {
                edittext.setText("+" + charSequence);
                Selection.setSelection(edittext.getText(), edittext.getText().length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A lone plus is cleared, so deleting the last digit also removes the prefix: "+5"
            // after a backspace becomes "+" and then "".
            if (editable.toString().equals("+")) {
                edittext.setText("");
            }
        }
    }

}
