/*
 * Balance menu screen that sends each of its buttons to another screen: three purchase screens,
 * the tariff manager, and back. The click listeners are instance fields, created when the activity
 * is constructed, so they already exist when onCreate binds them to the views found in the layout.
 * Each target screen applies its own fade animation in its onCreate, while leaving this screen
 * suppresses the animation.
 */
package im.sum.viewer.account.balance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import im.sum.chat.BaseActivity;
import im.sum.chat.R;

public class AccountBalanceActivity extends BaseActivity {

    Button purchaseBtn;
    Button purchasePlayBtn;
    Button purchaseFreeBtn;
    ImageButton backBtn;
    Button tariffBtn;

    /**
     * Builds an explicit intent for this activity from any context; callers may add an "activity"
     * extra, which onCreate checks.
     */
    public static Intent getInstance(Context context) {
        Intent acAccountBalanceActivity = new Intent();
        acAccountBalanceActivity.setClass(context, AccountBalanceActivity.class);
        return acAccountBalanceActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_balance);


        Intent intent = getIntent();

        String calledFromActivity = intent.getStringExtra("activity");

        // The balance enter and exit animation is applied only when the extra equals "Purchase"; a
        // missing extra or any other value keeps the default transition.
        if (calledFromActivity != null && calledFromActivity.contentEquals("Purchase")) {
            overridePendingTransition(R.anim.balance_enter, R.anim.balance_exit);
        }
        // The views must be looked up after setContentView, and each id has to exist in
        // activity_account_balance, or the setOnClickListener calls below throw a
        // NullPointerException.
        purchaseBtn=(Button)findViewById(R.id.btn_purchase);
        purchasePlayBtn=(Button)findViewById(R.id.btn_purchase_play);
        purchaseFreeBtn=(Button)findViewById(R.id.btn_purchase_free);
        backBtn = (ImageButton) findViewById(R.id.balance_back);
        tariffBtn=(Button)findViewById(R.id.btn_tariff);

        purchaseBtn.setOnClickListener(purchaseListener);
        purchasePlayBtn.setOnClickListener(purchasePlayBtnListener);
        purchaseFreeBtn.setOnClickListener(purchaseFreeListener);
        tariffBtn.setOnClickListener(tarifBtnListener);
        backBtn.setOnClickListener(back_listener);
    }

    // back button listener
    View.OnClickListener back_listener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            go_back();
        }
    };

    View.OnClickListener tarifBtnListener=new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            go_to_tarriff_manager();
        }
    };

    View.OnClickListener purchaseListener=new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            go_to_purchase();
        }
    };

    View.OnClickListener purchasePlayBtnListener=new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            go_to_purchase_from_play();
        }
    };

    View.OnClickListener purchaseFreeListener=new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            go_to_purchase_free();
        }
    };

    void go_to_purchase() {
        Intent intent = new Intent(this, PurchaseBalanceActivity.class);
        startActivity(intent);
    }

    void go_to_purchase_from_play() {
        Intent intent = new Intent(this, PurchaseFMarketActivity.class);
        startActivity(intent);
    }

    void go_to_purchase_free() {
        Intent intent = new Intent(this, PurchaseFreeActivity.class);
        startActivity(intent);
    }

    void go_to_tarriff_manager() {
        Intent intent = new Intent(this, TariffManagerActivity.class);
        startActivity(intent);
    }

    void go_back() {
        // The transition is overridden with zero resources right after onBackPressed, so this
        // screen closes without an animation.
        onBackPressed();
        overridePendingTransition(0, 0);
    }


}
