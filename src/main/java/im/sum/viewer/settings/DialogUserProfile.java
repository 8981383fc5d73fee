/*
 * Shows a confirmation dialog offering the device's own line number, read from the telephony
 * service, as the value for a phone number field. Confirming writes that number into the field.
 * Declining shows the soft keyboard on the field so the user can type a number instead. The field
 * and context come from the constructor or, when absent, from the hosting activity.
 */
package im.sum.viewer.settings;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DialogUserProfile extends DialogFragment {
    EditText mPhone;
    String mPhoneNumber;
    Context context;

    public DialogUserProfile(Context context, EditText Phone) {
        this.context = context;
        this.mPhone = Phone;
    }

    public DialogUserProfile() {
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // With the no-argument constructor the context is still null, so both the context and the
        // target field are taken from the hosting activity, which must contain a view with id
        // etPhoneNumber.
        if (context == null) {
            context = getActivity();
            mPhone = (EditText) getActivity().findViewById(R.id.etPhoneNumber);
        }
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Read once each time the dialog is created and kept in a field, so the positive button
        // writes the same value the message displayed; string concatenation shows a null result as
        // the text null.
        mPhoneNumber = tMgr.getLine1Number();
        AlertDialog dialog =
                new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.title_mPhone))
                        .setMessage(context.getResources().getString(R.string.alert_phone) + "\n" + mPhoneNumber)
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(mPhone, 0);
                                        dialog.cancel();
                                    }
                                }
                        )
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mPhone.setText(mPhoneNumber);
                                    }
                                }
                        )
                        .create();
        return dialog;
    }
}
