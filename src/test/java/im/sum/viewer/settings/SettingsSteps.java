package im.sum.viewer.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;

import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.viewer.messages.Chats;

import org.robolectric.shadows.ShadowActivity;

import standin.Server;

/** What the settings tests share: a new login, a row of the settings tab, a screen started for a result. */
public final class SettingsSteps {

    private SettingsSteps() {
    }

    /** Registers a login on the stand-in and logs it in through the login screen. */
    public static MainActivity logInNew(String login) {
        Server.start().register(login, "secret123");
        return Chats.logIn(login, "secret123");
    }

    /** Opens the settings tab and taps one of its rows. */
    public static void settingsRow(MainActivity main, int row) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        Ui.waitFor("settings tab", () -> main.findViewById(row) != null && main.findViewById(row).isShown());
        Ui.click(main, row);
    }

    /** The screen started for this result (other starts before it are passed over). */
    static ShadowActivity.IntentForResult forResult(Activity a, int requestCode) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(a).getNextStartedActivityForResult();
        } while (next.requestCode != requestCode);
        return next;
    }
}
