/*
 * Single-button message activity configured through intent extras: TITLE, MESSAGE, and optional
 * GRAVITY and ID. newInstance builds an intent carrying only the title and message. Pressing OK
 * finishes the activity, and touching outside does not.
 */
package im.sum.viewer.dialogs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import im.sum.chat.R;

import im.sum.chat.BaseActivity;

public class OkDialog extends BaseActivity {
    private TextView mDialogTitle;
    private TextView mDialogText;
    private Button buttonOk;
    private Integer id;
    int height = 300;
    int width = 300;
    /**
     * Centered unless the GRAVITY extra overrides it.
     */
    private int messageTextGravity = Gravity.CENTER;
    private String dialogTitle;
    private String message;

    /**
     * Sets only TITLE and MESSAGE, so a dialog started from this intent keeps centered text.
     */
    public static Intent newInstance(Context context, String title, String message) {
        Intent intent = new Intent();
        intent.setClass(context, OkDialog.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", message);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ok_dialog);

        setFinishOnTouchOutside(false);

        mDialogTitle = (TextView) findViewById(R.id.tvDialogTitle);
        mDialogText = (TextView) findViewById(R.id.tvDialogText);
        buttonOk = (Button) findViewById(R.id.btnOk);

        handleIntent(getIntent());

        mDialogTitle.setText(dialogTitle);

        mDialogText.setGravity(messageTextGravity);
        // The message is rendered as HTML, so it may contain markup.
        mDialogText.setText(Html.fromHtml(message));
        buttonOk.setOnClickListener(dismissDialogOnClickListener);
    }

    /**
     * Each field changes only when its extra is present; otherwise the default or null stays.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("ID")) {
            // The -1 fallback applies only when an ID extra exists but does not hold an int.
            id = intent.getIntExtra("ID", -1);
        }
        if (intent.hasExtra("TITLE")) {
            dialogTitle = intent.getStringExtra("TITLE");
        }
        if (intent.hasExtra("MESSAGE")) {
            message = intent.getStringExtra("MESSAGE");
        }
        if (intent.hasExtra("GRAVITY")) {
            // Expects a Gravity constant such as Gravity.LEFT.
            messageTextGravity = intent.getIntExtra("GRAVITY", Gravity.CENTER);
        }
    }

    private View.OnClickListener dismissDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();

        }
    };
}
