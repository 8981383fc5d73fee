package im.sum.viewer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.ListAdapter;
import android.widget.ListView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;
import im.sum.data_types.SMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import standin.Server;

/** A photo picked from the gallery goes in parts to the other account, which downloads it and views it. */
@RunWith(AppRunner.class)
public class FileTest {

    @Test
    public void photoGoesToTheOtherAccountAndOpensInTheGallery() throws Exception {
        // The device reports this machine's processor, on which FFmpeg's ARM helper library cannot load.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        Server server = Server.start();
        server.register("alice", "secret123");
        server.register("bobby", "secret456");
        server.befriend("alice", "bobby");
        Chats.logIn("alice", "secret123");
        ChatMessagesActivity chat = Chats.openChat(Chats.addAccount("bobby", "secret456"), "alice");
        int rows = Chats.rows(chat);
        pick(chat, Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled pick sends nothing", rows, Chats.rows(chat));
        pick(chat, Activity.RESULT_OK, photo("photo.jpg"));
        Ui.waitFor("photo sent", () -> Chats.sent(chat, "photo.jpg"));
        // A video is compressed first: FFmpeg's binary cannot run here, so it fails and nothing is sent.
        pick(chat, Activity.RESULT_OK, video("clip.mp4"));
        Ui.waitFor("video compressing", () -> "Compressing...".equals(find(chat, "clip.mp4").getReceivedStatus()));
        // Bob's chat closes (its list would refill the shared gallery list).
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(chat);
        android.callActivityOnStop(chat);
        android.callActivityOnDestroy(chat);

        ChatMessagesActivity other = Chats.openChat(Chats.switchTo(1), "bobby");
        Ui.waitFor("photo downloaded", () -> find(other, "photo.jpg") != null
                && find(other, "photo.jpg").getDownloadStatus() == SMessage.DownloadStatus.DOWNLOADED);
        ListView list = (ListView) other.findViewById(R.id.list);
        list.getAdapter().getView(row(other, "photo.jpg"), null, list).performClick();
        // The gallery opens on the tapped row, with the downloaded picture in its list. (Its page
        // decodes the file through a descriptor, which this JVM does not open to Robolectric.)
        Intent[] gallery = {null};
        Ui.waitFor("gallery started", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                gallery[0] = i.getComponent() != null && i.getComponent().getClassName().equals(GalleryActivity.class.getName()) ? i : gallery[0];
            }
            return gallery[0] != null;
        });
        assertEquals(row(other, "photo.jpg"), gallery[0].getIntExtra("position", -1));
        Ui.waitFor("the photo in the gallery list", () -> ChatMessagesActivity.imageItemList.size() == 1
                && ChatMessagesActivity.imageItemList.get(0).get(ChatMessagesActivity.ATTRIBUTE_ITEM_PATH_IMAGE)
                .toString().equals(find(other, "photo.jpg").getFilepath()));
        assertNull("the video was not sent", find(other, "clip.mp4"));
    }

    /** Opens the file panel, taps "picture" and hands the gallery's answer back. */
    private static void pick(ChatMessagesActivity chat, int result, File file) {
        Ui.click(chat, R.id.sendFile);
        Ui.click(chat, R.id.sendPictureLl);
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(asked.intent, result, file == null ? null : new Intent().setData(Uri.fromFile(file)));
        Ui.idle();
    }

    /** A 300x300 picture of noise, so that it goes in several parts. */
    private static File photo(String name) throws Exception {
        Random random = new Random(1);
        int[] pixels = new int[300 * 300];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static File video(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[20000]);
        }
        return file;
    }

    /** The chat's row with this text, or -1. */
    private static int row(ChatMessagesActivity chat, String text) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (text.equals(((SMessage) adapter.getItem(i)).getMessage())) {
                return i;
            }
        }
        return -1;
    }

    private static SMessage find(ChatMessagesActivity chat, String text) {
        int i = row(chat, text);
        return i < 0 ? null : (SMessage) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(i);
    }
}
