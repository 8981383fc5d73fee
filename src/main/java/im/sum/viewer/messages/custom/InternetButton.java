/*
 * A Button that lets clicks through only while the device reports internet access. Otherwise it
 * shows a short toast with the no-internet message and reports the click as not handled. The
 * listener passed to setOnClickListener is still registered with the base Button and is also kept
 * in a field.
 */
package im.sum.viewer.messages.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import im.sum.chat.InternetUtils;
import im.sum.chat.R;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class InternetButton extends Button
{
    private static final String TAG = InternetButton.class.getSimpleName();
    private OnClickListener onClickUser;


    public InternetButton(Context context) {
        super(context);
    }

    public InternetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InternetButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InternetButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        onClickUser = l;
    }

    @Override
    public boolean performClick() {
        Log.d(TAG,"performClick");
        // Connectivity is checked on every click, not when the button is created, so the same
        // button can work again once the connection returns.
        if(InternetUtils.isInternetAvailable(getContext()))
            return super.performClick();
        else
        {
            // No connection: tell the user and swallow the click
            SToast.showFast(getContext().getString(R.string.no_internet));
        }
        // Reached only on the offline path, so the registered listener never runs then.
        return false;
    }
}
