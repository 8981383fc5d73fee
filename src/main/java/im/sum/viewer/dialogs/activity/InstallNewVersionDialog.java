/*
 * Activity that offers to install a newer version. "Install now" opens a store listing through a
 * market: URI and then closes; "later" just closes. Back is ignored and outside touches do not
 * close it, so one of the two buttons is the only way out.
 */
package im.sum.viewer.dialogs.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import im.sum.chat.R;

import im.sum.store.SUMApplication;

public class InstallNewVersionDialog extends Activity {

    public static final String TAG = InstallNewVersionDialog.class.getName();

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_install_version_dialog);
        setFinishOnTouchOutside(false);
        context = SUMApplication.app().getApplicationContext();

        TextView mDialogText = (TextView) findViewById(R.id.tvDialogText);
        Button installNow = (Button) findViewById(R.id.btnYes);
        Button later = (Button) findViewById(R.id.btnNo);

        // Uses the activity's own getString, so the text follows the activity's configuration.
        mDialogText.setText(getString(R.string.common_new_version_install_dialog_message));

        installNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A market: URI resolves only when a store app is installed. Otherwise
                // startActivity throws ActivityNotFoundException, which is caught so finish() still runs.
                String url = "market://details?id=com.example.messenger";
                // ACTION_VIEW with a data URI lets the system choose which installed app handles
                // the link.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No store app available to open the link.
                }
                finish();
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The empty override blocks Back so that the user has to choose a button.
     */
    @Override
    public void onBackPressed() {

    }

}
