/*
 * Message activity with the same layout and extras as OkDialog. After setup it registers itself
 * with DialogNotificationHandler under the ID extra, so the handler keeps a reference to it by
 * that id. Pressing OK finishes it, and touching outside does not.
 */
package im.sum.viewer.dialogs.activity;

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
import im.sum.controllers.messages.handlers.DialogNotificationHandler;

public class ProfileNotificationDialog extends BaseActivity {
    private TextView mDialogTitle;
    private TextView mDialogText;
    private Button buttonOk;
    private Integer id;
    int height = 300;
    int width = 300;
    private int messageTextGravity = Gravity.CENTER;
    private String dialogTitle;
    private String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so here it is placed ahead of
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok_dialog);
        setFinishOnTouchOutside(false);

        mDialogTitle = (TextView) findViewById(R.id.tvDialogTitle);
        mDialogText = (TextView) findViewById(R.id.tvDialogText);
        buttonOk = (Button) findViewById(R.id.btnOk);

        handleIntent(getIntent());

        mDialogTitle.setText(dialogTitle);

        mDialogText.setGravity(messageTextGravity);
        mDialogText.setText(Html.fromHtml(message));
        buttonOk.setOnClickListener(dismissDialogOnClickListener);
        // Registered last so the handler receives a fully built activity. id stays null when no ID
        // extra was sent.
        DialogNotificationHandler.getInstance().bindDialog(id, this);
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("ID")) {
            // -1 only when the ID extra exists but does not hold an int.
            id = intent.getIntExtra("ID", -1);
        }
        if (intent.hasExtra("TITLE")) {
            dialogTitle = intent.getStringExtra("TITLE");
        }
        if (intent.hasExtra("MESSAGE")) {
            message = intent.getStringExtra("MESSAGE");
        }
        if (intent.hasExtra("GRAVITY")) {
            // Any Gravity constant can be passed; the default remains centered.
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
