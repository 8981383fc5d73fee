package im.sum.viewer.account.balance;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import im.sum.chat.BaseActivity;

public class PurchaseBalanceActivity extends BaseActivity {

    ImageButton backBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903234);
        // Set right after setContentView so the transition applies as this screen enters.
        overridePendingTransition(2130968592, 2130968593);

        backBtn = (ImageButton)findViewById(2131821562);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                go_to_setting_main();
            }
        });

    }

    // Back to the previous screen
    void go_to_setting_main() {

        // Pops this screen and returns to whichever activity started it; nothing else is finished.
        onBackPressed();
    }

}
