package im.sum.viewer.settings.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import im.sum.chat.BaseActivity;

/**
 * Shows until when the account's key subscription runs and leads to the payment questions.
 */
public class BuySubscription extends BaseActivity {

    public static Intent getInstance(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BuySubscription.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_subscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The end date is known only once the server has reported a subscription.
        String subscription = getCurrentAccount().keySubscriptionFormatted();
        ((TextView) findViewById(R.id.tv_subscription_state)).setText(subscription != null
                ? getString(R.string.subscription_valid_until, subscription)
                : getString(R.string.subscription_not_active));
    }

    public void onBuy(View view) {
        startActivity(new Intent(this, ResidenceQuiz.class));
    }

    public void onBack(View view) {
        finish();
    }
}
