/*
 * Checks that a logged-in account still gets notifications in the background. After the
 * disconnect-timer broadcast closes the message socket, the push socket must stay up. Messages,
 * contact requests and missed calls then sent by other users through the server must show as
 * notifications. One notification is tapped to reach the chat screen.
 */
package im.sum.viewer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.connections.AccountConnections;
import im.sum.store.SUMApplication;
import im.sum.viewer.messages.ChatMessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Server;

@RunWith(AppRunner.class)
public class PushTest {

    @Test
    public void backgroundGetsPushes() throws Exception {
        Server server = Steps.friends();
        // carol is registered only so that she can send alice the contact request near the end.
        server.register("carol", "secret789");
        // The phone's sounds play (Robolectric knows no media by itself).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Steps.logIn("alice", "secret123");
        AccountConnections connections = SUMApplication.app().getCurrentAccount().getConnections();
        // Both flags must be set before the timer broadcast, so the later push check sees a socket
        // the timer left open and not one still connecting.
        Ui.waitFor("push socket", () -> connections.getPushClient().isConnectedSUM && connections.getMessagesClient().isConnectedSUM);
        ShadowNotificationManager notes = shadowOf((NotificationManager) SUMApplication.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // The ongoing status notification of the running app.
        Ui.waitFor("status notification", () -> notes.getNotification(99999) != null);

        // In the background the disconnect timer fires: the main sockets close, the push socket stays.
        SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.BROADCAST_ACTION_DISCONNECT_ALL_BY_TIMER"));
        // This checks isRealConnected of the message client, not its isConnectedSUM flag.
        Ui.waitFor("main sockets closed", () -> !connections.getMessagesClient().isRealConnected());
        // The pause gives the push socket time to drop if the timer closed it too, so the
        // assertion below means it stayed up.
        Thread.sleep(1000);
        assertTrue(connections.getPushClient().isConnectedSUM);

        // bob writes from his phone: a notification, whose tap opens the chat with bob.
        server.send("bob.b", "{\"action\":\"Chats\",\"subaction\":\"SendData\",\"id\":\"1\",\"reciever\":\"alice\","
                + "\"data\":{\"type\":\"message\",\"encrypted\":\"false\",\"my\":{\"message\":\"hi\"},\"opponent\":{\"message\":\"hi\"}}}");
        // Slot 1 is matched on its text because carol's request later reuses the same slot.
        Ui.waitFor("message notification", () -> text(notes.getNotification(1)).contains("bob.b"));
        // Sending the content intent does what a tap on the notification does.
        notes.getNotification(1).contentIntent.send();
        ChatMessagesActivity chat = Ui.next(ChatMessagesActivity.class);
        assertEquals("bob.b", chat.getIntent().getStringExtra("name"));

        // carol asks alice for authorization; bob's call to alice is missed.
        server.send("carol", "{\"action\":\"ContactList\",\"subaction\":\"Request\",\"id\":\"2\",\"request\":\"alice\"}");
        // Slot 1 is now replaced, so only carol's name in the text tells the request has arrived.
        Ui.waitFor("request notification", () -> text(notes.getNotification(1)).contains("carol"));
        server.send("bob.b", "{\"action\":\"Chats\",\"subaction\":\"SendData\",\"id\":\"3\",\"reciever\":\"alice\","
                + "\"data\":{\"type\":\"audiocallmissed\",\"opponent\":{}}}");
        // The missed call goes to slot 3 of its own, so its presence alone is enough.
        Ui.waitFor("missed call notification", () -> notes.getNotification(3) != null);
    }

    /**
     * A missing notification gives "" so that contains() in the waits returns false instead of
     * throwing; a null content text becomes "null".
     */
    private static String text(Notification n) {
        return n == null ? "" : String.valueOf(shadowOf(n).getContentText());
    }
}
