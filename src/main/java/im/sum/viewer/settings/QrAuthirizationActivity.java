/*
 * Shows the QR authorization screen with a right-slide transition and a back button that acts like
 * the system back key. getInstance builds the explicit intent that opens this screen.
 */
package im.sum.viewer.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import im.sum.chat.BaseActivity;

public class QrAuthirizationActivity extends BaseActivity {
    ImageButton qrBackBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_authirization);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        qrBackBtn = (ImageButton) findViewById(R.id.back_btn_qr_auth);
        qrBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_to_setting_main();
            }
        });
    }

    public static Intent getInstance(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, QrAuthirizationActivity.class);
        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    void go_to_setting_main() {
        // Delegates to the normal back handling, so closing behaves the same as pressing the
        // device back key.
        onBackPressed();
    }
}
