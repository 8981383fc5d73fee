package im.sum.viewer.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when a call taken from a push ends while no account is logged in. It clears the call
 * task and closes, so the app does not stay open behind the call.
 */
public class BackgroundCallFinishActivity extends Activity {

    /**
     * Started from the application context, so it carries FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, BackgroundCallFinishActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
