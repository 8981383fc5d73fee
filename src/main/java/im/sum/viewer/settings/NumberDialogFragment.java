/*
 * Shows a borderless dialog with the current account's login and formatted number. The user can
 * publish that number as their status message or reset the status, and can optionally save an
 * image of the number card. Views are bound after inflation in onCreateDialog and unbound in
 * onDestroyView. Both buttons route to one onClick, which updates the account's status locally
 * first, sends a SetStatusMessageRequest over the auth connection, and reverts the local value if
 * the server reports an error. Image saving runs in ImageSaveTask off the UI thread, and dismiss
 * adds a fade transition to the host activity.
 */
package im.sum.viewer.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rey.material.widget.CheckBox;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.profile.SetStatusMessageRequest;
import im.sum.data_types.api.profile.SetStatusMessageResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;

public class NumberDialogFragment extends DialogFragment {
    @BindView(R.id.frame_layout)
    View mFrameLayout;
    @BindView(R.id.ring_bg)
    View mLinearLayout;
    @BindView(R.id.save_to_gallery)
    CheckBox mSaveGallery;
    @BindView(R.id.login)
    TextView mLogin;
    @BindView(R.id.number)
    TextView mNumber;
    private Unbinder unbinder;
    boolean withAnimation = true;

    public static NumberDialogFragment newInstance() {
        return new NumberDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_setting_number, null);
        // Binding must happen before mLogin and mNumber are used below; the returned unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this, v);
        // The profile_number string is passed twice: unformatted, only to fix where the colored
        // span starts, and formatted with the login plus two trailing spaces as the displayed
        // text.
        Spannable spanned = getColoredSpanned(getResources().getColor(R.color.WhiteTwoColor), getString(R.string.profile_number), getString(R.string.profile_number, SUMApplication.app().getCurrentAccount().getLogin().concat("  ")));
        mLogin.setText(spanned);
        mNumber.setText(getCurrentAccount().getBillingManager().getFormattedNumber());

        Drawable d = new ColorDrawable(Color.WHITE);
        // An alpha of 10 out of 255 leaves the white background almost fully transparent.
        d.setAlpha(10);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(v);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // ширина
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // высота
        lp.gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog exists by this point, so its window attributes are edited directly to give it
        // the custom enter and exit animations.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.NumberDialogAnimation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.save, R.id.reset})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                // Saved before the local update below so that onError can put the old status back.
                final String prevStatus = getCurrentAccount().getStatusMessage();
                final SetStatusMessageRequest setStatusMessageRequest = new SetStatusMessageRequest();
                setStatusMessageRequest.setParameters(SetStatusMessageRequest.Struct.STATUSMESSAGE, getCurrentAccount().getBillingManager().getFormattedNumber());
                setStatusMessageRequest.setCallBack(new AbstractInvoker<SetStatusMessageResponse>() {
                    @Override
                    public void onError(SetStatusMessageResponse response) {
                        getCurrentAccount().setStatusMessage(prevStatus);
                    }

                    @Override
                    public void onResponseTimeOut(AbstractJMessage request) {
                        // On timeout the same request object is sent again over the current auth
                        // client.
                        request.execute(getCurrentAccount().getConnections().getAuthClient());
                    }
                });
                // The local status changes before the request is sent, so the new number shows
                // immediately; onError undoes it.
                getCurrentAccount().setStatusMessage(getCurrentAccount().getBillingManager().getFormattedNumber());
                setStatusMessageRequest.execute(getCurrentAccount().getConnections().getAuthClient());
                if (mSaveGallery.isChecked()) {
                    ImageSaveTask task = new ImageSaveTask();
                    task.execute(getCurrentAccount());
                }
                dismiss();
                break;
            case R.id.reset:
                // Reset only acts when the status currently equals the formatted number, meaning
                // an earlier save is still in effect; any other status is left unchanged. For
                // example, a status equal to the number becomes the busy text, and if the server
                // reports an error, onError sets the number back.
                if (getCurrentAccount() != null && getCurrentAccount().getBillingManager() != null && getCurrentAccount().getBillingManager().getFormattedNumber() != null) {
                    if (getCurrentAccount().getBillingManager().getFormattedNumber().equals(getCurrentAccount().getStatusMessage())) {
                        final SetStatusMessageRequest setStatusRequest = new SetStatusMessageRequest();
                        setStatusRequest.setParameters(SetStatusMessageRequest.Struct.STATUSMESSAGE, getString(R.string.txt_status_busy));
                        setStatusRequest.setCallBack(new AbstractInvoker<SetStatusMessageResponse>() {
                            @Override
                            public void onError(SetStatusMessageResponse response) {
                                getCurrentAccount().setStatusMessage(getCurrentAccount().getBillingManager().getFormattedNumber());
                            }

                            @Override
                            public void onResponseTimeOut(AbstractJMessage request) {
                                request.execute(getCurrentAccount().getConnections().getAuthClient());
                            }
                        });
                        getCurrentAccount().setStatusMessage(getString(R.string.txt_status_busy));
                        setStatusRequest.execute(getCurrentAccount().getConnections().getAuthClient());
                    }
                }

                // Gallery saving also runs on reset, whether or not the status was changed.
                if (mSaveGallery.isChecked()) {
                    ImageSaveTask task = new ImageSaveTask();
                    task.execute(getCurrentAccount());
                }
                dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // withAnimation starts true, so by default the host activity gets the fade transition
        // after the dialog is dismissed.
        if (withAnimation) {
            getActivity().overridePendingTransition(R.anim.fade_in_profile, R.anim.fade_out_profile);
        }
    }

    public static Spannable getColoredSpanned(int color, String textToChange, String text) {
        Spannable word = new SpannableString(text);

        // Colors from four characters before the length of textToChange to the end of text; for
        // example, a 10-character textToChange and a 20-character text color indices 6 through 19.
        word.setSpan(new ForegroundColorSpan(color), textToChange.length() - 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return word;
    }

    // объект текущей учетной записи
    private Account getCurrentAccount() {
        return SUMApplication.app().getCurrentAccount();
    }

    /**
     * Draws mFrameLayout, captured when the task is created, off the UI thread, using the account
     * passed as the first parameter.
     */
    class ImageSaveTask extends AsyncTask<Account, Void, Void> {
        /**
         * Captured when the task is constructed, so the task keeps the view even after unbinding
         * sets mFrameLayout to null.
         */
        private final View frameLayout = mFrameLayout;

        @Override
        protected Void doInBackground(Account... params) {
            Account account = params[0];
            // Without a formatted number nothing is drawn. Because this runs in the background,
            // the toast is posted to the UI thread, and it is skipped if the fragment no longer
            // has an activity.
            if (account.getBillingManager().getFormattedNumber() != null) {
                Utils.saveLayoutDrawable(frameLayout, account);
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SToast.showFast(SUMApplication.app().getResources().getString(R.string.number_set_empty));
                        }
                    });
                }
            }

            return null;
        }
    }
}
