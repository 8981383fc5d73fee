/*
 * Offers the device's own phone number for the registration phone field. Yes fills the field with
 * a plus sign followed by the number and hides the keyboard. No resets the field to "+" and shows
 * the keyboard so the user can type it in.
 */
package im.sum.viewer.login;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DialogRegPhone extends DialogFragment {

    String mPhoneNumber;
    Context context;
    EditText mPhone;

    /**
     * The context and the phone field are kept for the dialog's buttons.
     */
    public DialogRegPhone(Context context, EditText mPhone){
        this.context = context;
        this.mPhone = mPhone;
    }

    /**
     * Used when the system builds the dialog again after a restart of its activity; the context
     * and the phone field are then taken from the activity.
     */
    public DialogRegPhone() {
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // A null context means the no-argument constructor was used, so both come from the host
        // activity, whose layout must contain etPhone.
        if (context == null) {
            context = getActivity();
            mPhone = (EditText) getActivity().findViewById(R.id.etPhone);
        }

        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneNumber = tMgr.getLine1Number();
        // The line number is not always known to the device
        if (mPhoneNumber == null) {
            mPhoneNumber = "";
        }



        return new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.reg_phone_title))
                .setMessage(context.getResources().getString(R.string.reg_phone_message) + "\n+" +mPhoneNumber.replace("+", ""))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is shown on the phone field before the dialog closes, and
                        // the field is reset to a lone "+".
                        imm.showSoftInput(mPhone, 0);
                        dialog.cancel();
                        mPhone.setText("+");
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // This button gets the keyboard service from the activity rather than from
                        // the stored context.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mPhone.getWindowToken(),0);
                        mPhone.setText("+" +mPhoneNumber.replace("+", ""));
                    }
                })
                .create();
    }
}
