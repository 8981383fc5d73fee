/*
 * For group, simple and P2P encryption modes, checks in a background AsyncTask that the contact's
 * public key carries a valid server signature. On failure it shows a dialog on the chat's activity
 * whose button returns to MainActivity. Group chats and SafeUM contacts skip the check and pass.
 * Other send modes start no task.
 */
package im.sum.event.listners.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import com.google.common.base.Optional;

import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.crypto.JKey;
import im.sum.crypto.adaptors.SignatureValidator;
import im.sum.data_types.Contact;
import im.sum.event.argument.ChatEventArg;
import im.sum.event.listners.EventListener;
import im.sum.static_data.AppState;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 *  Description:
 *  Listner verify SIGNATURE stored by SIGN_KEY
 *  If SIGNATURE == !VALIDATED that dialog will be shown
 *
 */

public class VerifySignatureListner implements EventListener {

    private static final String TAG = VerifySignatureListner.class.getSimpleName();

    @Override
    public void onEvent(Optional<?> optional) {
        if(optional.isPresent()){
            ChatEventArg arg = (ChatEventArg) optional.get();
            Log.d(TAG, arg.toString());
            AppState.SendCode chatMode = arg.getChatMode();
            // A fresh task is built each time because an AsyncTask instance can be executed only
            // once.
            if( chatMode == AppState.SendCode.GROUP_ENCRYPTION || chatMode == AppState.SendCode.SIMPLE_ENCRYPTION  || chatMode == AppState.SendCode.P2P_ENCRYPTION){
                CheckSignatureTask.build().execute(arg);
            }
        }
    }

    static class CheckSignatureTask extends AsyncTask<ChatEventArg, Void, Boolean> {

        /**
         * Shared by every task through the static field, so each check sets the plain value,
         * public key and signature again before validate.
         */
        private static final SignatureValidator validator = new SignatureValidator();

        /**
         * Saved in doInBackground so that onPostExecute can reach the activity.
         */
        private ChatEventArg arg;
        /**
         *
         * @param params - Arguments for checking
         * @return true - in signature is OK!, or false
         */
        @Override
        protected Boolean doInBackground(ChatEventArg... params) {
            // Only the first argument is checked, and onEvent always passes exactly one.
            arg = params[0];
            boolean isValid;

            if(arg.isGroup() || arg.isSafeUM() ){
               isValid = true;
            }else {
                Contact contact = arg.getContact();
                // Parses the contact's stored public key. An invalid key fails the check without
                // calling the validator.
                JKey key = new JKey(contact.getPublickey());
                if (key.isValid()) {
                    // Checks the contact's signature key against SUMApplication.SERVER_PUB_KEY,
                    // over a value built from the key's X and Y.
                    isValid = validator
                            .setPlain(key.getX() + key.getY())
                            .setPublicKey(SUMApplication.SERVER_PUB_KEY)
                            .setSignature(contact.getSignKey())
                            .validate();
                    Log.d(TAG, contact.getUserName()+" isValid: " + isValid + " " + validator);
                } else {
                    isValid = false;
                }
            }
            return isValid;
        }

        @Override
        protected void onPostExecute(Boolean v) {
            // Runs on the UI thread, where showing a dialog is allowed. A valid signature shows
            // nothing.
            if(!v){
                createAlertDialog(arg.getActivity()).show();
            }
        }

        /**
         * The context is the chat activity. The OK button starts MainActivity with CLEAR_TOP and
         * NEW_TASK, which closes activities above an existing MainActivity. Cancelling leaves the
         * user on the chat.
         */
        private AlertDialog createAlertDialog(final Context context) {
            TextView mMessage = new TextView(context);
            SpannableString s = new SpannableString(context.getString(R.string.signNotVerified));
            Linkify.addLinks(s, Linkify.WEB_URLS);
            mMessage.setText(s);
            mMessage.setGravity(Gravity.CENTER);
            mMessage.setMinimumHeight(50);
            mMessage.setMovementMethod(LinkMovementMethod.getInstance());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.txtKeySetupActivity);
            builder.setView(mMessage);
            builder.setCancelable(true);
            builder.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                }
            });
            return builder.create();
        }

        public static CheckSignatureTask build(){
            return new CheckSignatureTask();
        }
    }
}
