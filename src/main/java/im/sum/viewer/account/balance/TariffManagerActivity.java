/*
 * Tariff manager screen opened from the balance menu, showing its layout with a fade transition
 * and a back button that returns through onBackPressed.
 */
package im.sum.viewer.account.balance;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import im.sum.chat.BaseActivity;
import im.sum.chat.R;

public class TariffManagerActivity extends BaseActivity {

    ImageButton backBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariff_manager);
        overridePendingTransition(R.anim.screen_fade_enter, R.anim.screen_fade_exit);
        // Asks for the soft keyboard to stay hidden whenever this window gains input focus, so it
        // does not pop up on its own when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        backBtn = (ImageButton)findViewById(R.id.tariff_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                go_to_acc_balance();
            }
        });
    }

    // Back Account Balance
    void go_to_acc_balance() {
        onBackPressed();
    }

}
