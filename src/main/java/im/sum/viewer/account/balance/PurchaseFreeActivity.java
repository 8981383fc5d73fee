/*
 * Free purchase option screen opened from the balance menu; it shows a fixed layout with a fade
 * transition and offers only a back button.
 */
package im.sum.viewer.account.balance;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import im.sum.chat.BaseActivity;
import im.sum.chat.R;

public class PurchaseFreeActivity extends BaseActivity {

    ImageButton backbtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_free);
        overridePendingTransition(R.anim.screen_fade_enter, R.anim.screen_fade_exit);
        backbtn=(ImageButton)findViewById(R.id.purchase_free_back);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_to_setting_main();
            }
        });
    }

    // Back to the previous screen
    void go_to_setting_main() {

        // Uses onBackPressed rather than starting the balance menu again, so no new copy of that
        // screen is stacked.
        onBackPressed();
    }
}
