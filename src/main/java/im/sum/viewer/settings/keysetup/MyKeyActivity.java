/*
 * Reads the current account's public key JSON and, when it parses as a valid key, shows x and y
 * joined together both as text and as a square QR code that OpponentKeyVerifyActivity compares
 * against contacts' keys.
 */
package im.sum.viewer.settings.keysetup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import im.sum.chat.BaseActivity;
import im.sum.chat.R;
import im.sum.crypto.JKey;
import im.sum.utils.Log;

/**
 * Shows the account's public key (x followed by y, in hex) as text and as a QR code that an
 * opponent can scan to verify it.
 */
public class MyKeyActivity extends BaseActivity {

    private static final String TAG = MyKeyActivity.class.getSimpleName();
    private static final int QR_SIZE = 512;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_key);

        String publicKey = getCurrentAccount().getCryptParams().getPublicJSONKey();
        // A null key becomes an empty JSON object, so JKey is never built from null; when the key
        // is not valid, both views stay as the layout left them.
        JKey key = new JKey(publicKey != null ? publicKey : "{}");
        if (key.isValid()) {
            String data = key.getX() + key.getY();
            ((TextView) findViewById(R.id.tv_my_key)).setText(data);
            try {
                ((ImageView) findViewById(R.id.iv_my_key)).setImageBitmap(
                        new BarcodeEncoder().encodeBitmap(data, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE));
            } catch (WriterException e) {
                // A failed encoding is only logged; the text view already holds the key, so the
                // user can still compare it by eye.
                Log.d(TAG, "QR code not made: " + e.getMessage());
            }
        }
    }

    public void onBack(View view) {
        finish();
    }
}
