/*
 * Runs a continuous camera scanner and, for each decoded text, looks through the current account's
 * contacts for one whose key, as x then y, equals that text regardless of letter case. The result
 * goes to a SearchKeyDialog that shares the scanner view. The scanner is resumed and paused along
 * with the activity, and the camera permission is requested on create when it has not been granted
 * yet.
 */
package im.sum.viewer.settings.keysetup;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import im.sum.chat.BaseActivity;
import im.sum.chat.R;
import im.sum.crypto.JKey;
import im.sum.data_types.Contact;
import im.sum.permissions.PermissionHelper;

import java.util.List;

/**
 * Scans an opponent's key QR code (as MyKeyActivity shows it) and tells whose contact key it is.
 */
public class OpponentKeyVerifyActivity extends BaseActivity {

    private CompoundBarcodeView barcodeView;
    private SearchKeyDialog searchKeyDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opponent_key_verify);
        barcodeView = (CompoundBarcodeView) findViewById(R.id.bv_opponent_key);
        searchKeyDialog = new SearchKeyDialog(this, barcodeView);
        // The callback field is set by its initializer when the instance is constructed, before
        // onCreate runs, so it is not null here.
        barcodeView.decodeContinuous(barcodeCallback);
        if (!PermissionHelper.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            PermissionHelper.getPermission(this, Manifest.permission.CAMERA);
        }
    }

    /**
     * The dialog pauses the scanner while it is up and resumes it when closed.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // While the dialog is up, further results are dropped, so one scan gives one lookup
            // even though decoding is continuous.
            if (result.getText() == null || searchKeyDialog.isShowing()) {
                return;
            }
            searchKeyDialog.show();
            searchKeyDialog.showWaiting();
            String login = findKeyOwner(result.getText());
            if (login != null) {
                searchKeyDialog.showSuccess(login);
            } else {
                searchKeyDialog.showFailure();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Returns the login of the contact whose public key is the scanned x followed by y, or null.
     */
    private String findKeyOwner(String scanned) {
        for (Contact contact : getCurrentAccount().getContactsController().getContactsBuffer().values()) {
            if (contact.getPublickey() == null) {
                continue;
            }
            JKey key = new JKey(contact.getPublickey());
            // Letter case is ignored, so a scanned "AB12…" matches a stored x that begins "ab12";
            // contacts whose key is missing or invalid are skipped.
            if (key.isValid() && scanned.equalsIgnoreCase(key.getX() + key.getY())) {
                return contact.getUserName();
            }
        }
        // The first matching contact wins; null means no contact has this key.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    public void onBack(View view) {
        finish();
    }
}
