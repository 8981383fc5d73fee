/*
 * Follows debug logging from end to end. A login text opens the debug dialog, where a time and the
 * APP event type are chosen. After a normal login, two debug events are sent, and only the ticked
 * type should reach the account's log folder. Then the debugger's alarm uploads the logs, and the
 * test checks that the server has the ticked event's text and not the other.
 */
package im.sum.viewer.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.debuger.Debugger;
import im.sum.store.SUMApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Server;

@RunWith(AppRunner.class)
public class LogTest {

    @Test
    public void debugDialogUploadsTheLogs() throws Exception {
        Server.start().register("alice", "secret123");
        Steps.allowPermissions();
        Activity screen = Start.launch();

        // The developer's login text fails the login rules and opens the debug dialog.
        Ui.type(screen, R.id.auth_login, "debug.mode-");
        // Moving focus off the login field is what the test relies on to run the login check
        // before it reads the informer text and the dialog.
        screen.findViewById(R.id.auth_password).requestFocus();
        Ui.idle();
        assertTrue(((TextView) screen.findViewById(R.id.tv_informer)).getText().toString()
                .equals(screen.getString(R.string.must_be_at_least_4)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.time)).setSelection(0);
        dialog.findViewById(R.id.debug_app).performClick();
        dialog.findViewById(R.id.button).performClick();
        Ui.idle();

        // The user logs in. The app's debug events of the ticked type go to the account's log file, others don't.
        Ui.type(screen, R.id.auth_login, "alice");
        Ui.type(screen, R.id.auth_password, "secret123");
        Ui.click(screen, R.id.btnSignIn);
        Ui.next(MainActivity.class);
        Debugger.d(DebugArg.newBuilder().type(DebugType.APP).additional("ticked event").build());
        Debugger.d(DebugArg.newBuilder().type(DebugType.DB_SEND).additional("unticked event").build());
        File logs = new File(Environment.getExternalStorageDirectory(), "SafeUM/Logs");
        // list() returns null while the folder is missing, so this waits until the folder exists
        // and holds at least one file.
        Ui.waitFor("log file", () -> logs.list() != null && logs.list().length > 0);

        // Two minutes on, the debugger's alarm uploads the logs to the server.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) SUMApplication.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms with the "Debugger" action are fired, and sending the PendingIntent runs
            // them now instead of moving the clock forward.
            if ("Debugger".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 2 * 60 * 1000);
                alarm.operation.send();
            }
        }
        Ui.waitFor("logs on the server", () -> Server.start().logs("alice").contains("ticked event"));
        // This is checked after the ticked text has arrived, so the absence of "unticked" means it
        // was never logged, not that it is still on its way.
        assertFalse(Server.start().logs("alice").contains("unticked"));
    }
}
