/*
 * Stores references to four TextViews, one for a call-screen balance and three for settings
 * fields, so that code holding this object can reach and update those views later. Nothing here
 * reads the views or changes their contents.
 */
package im.sum.billing.data_types;

import android.widget.TextView;

public class GraphicReferenceStorage {
    /**
     * Every field starts null, and its getter returns null until the matching setter has been
     * called.
     */
    private TextView mCallActivityBalance;
    private TextView mSettingsBalance;
    private TextView mSettingsNumber;
    private TextView mSettingsSubscriptionExpireDate;

    public TextView getmCallActivityBalance() {
        return mCallActivityBalance;
    }

    public void setmCallActivityBalance(TextView mCallActivityBalance) {
        this.mCallActivityBalance = mCallActivityBalance;
    }

    public TextView getmSettingsBalance() {
        return mSettingsBalance;
    }

    public void setmSettingsBalance(TextView mTvSettingsBalance) {
        this.mSettingsBalance = mTvSettingsBalance;
    }

    public TextView getmSettingsNumber() {
        return mSettingsNumber;
    }

    public void setmSettingsNumber(TextView mTvSettingsNumber) {
        this.mSettingsNumber = mTvSettingsNumber;
    }

    public TextView getmSettingsSubscriptionExpireDate() {
        return mSettingsSubscriptionExpireDate;
    }

    public void setmSettingsSubscriptionExpireDate(TextView mTvSettingsSubscriptionExpireDate) {
        this.mSettingsSubscriptionExpireDate = mTvSettingsSubscriptionExpireDate;
    }
}
