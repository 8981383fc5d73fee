/*
 * Signs in with listeners recording the entering and contacts-update events, then checks the main
 * screen's four tabs and its pager. Each tab is tapped by dispatching a down and an up touch at
 * the centre of its indicator, and the pager must follow. Finally onNewIntent is called through
 * reflection with a SET_TAB extra. An in-range value selects that page, and an out-of-range one is
 * ignored.
 */
package im.sum.viewer.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.google.common.base.Optional;

import im.sum.AppRunner;
import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.listners.EventListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenTabsSwitchAndFireEvents() throws Exception {
        Contacts.register("tabsuser", "tabsfriend");
        Activity screen = Start.launch();
        final List<EventType> events = new ArrayList<>();
        // Listeners are registered before sign-in so the entering event fired during it is caught;
        // each listener records only its own type.
        for (final EventType type : new EventType[]{EventType.ENTERING, EventType.UPDATE_CONTACTS}) {
            EventController.getInstance().registrateListner(type, new EventListener() {
                @Override
                public void onEvent(Optional<?> value) {
                    events.add(type);
                }
            });
        }
        MainActivity main = Contacts.logIn(screen, "tabsuser");
        assertTrue(events.contains(EventType.ENTERING));
        // A contact request changes the list; the main screen passes the change on.
        Contacts.request(main, "tabsfriend");
        Ui.waitFor("contacts update", () -> events.contains(EventType.UPDATE_CONTACTS));

        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals(0, pager.getCurrentItem());
        // Each tab opens its page when touched where its indicator is drawn.
        for (int tab : new int[]{1, 2, 3, 0}) {
            View indicator = tabs.getTabWidget().getChildTabViewAt(tab);
            int[] at = new int[2];
            indicator.getLocationInWindow(at);
            // The centre is taken in window coordinates: an indicator at x 270 with width 180
            // gives x = 360.
            float x = at[0] + indicator.getWidth() / 2f;
            float y = at[1] + indicator.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Both events share the down time, so together they form one tap.
                main.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
                Ui.idle();
            }
            final int page = tab;
            Ui.waitFor("page " + tab, () -> pager.getCurrentItem() == page);
        }
        // Started again with SET_TAB, as the notifications start it.
        Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(main, MainActivity.getMainActivity(main).putExtra("SET_TAB", 3));
        Ui.idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, tabs.getCurrentTab());
        // A tab number out of range leaves the screen as it is.
        onNewIntent.invoke(main, MainActivity.getMainActivity(main).putExtra("SET_TAB", 7));
        Ui.idle();
        assertEquals(3, pager.getCurrentItem());
    }
}
