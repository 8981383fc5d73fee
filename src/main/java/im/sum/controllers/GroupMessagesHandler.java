/*
 * Turns group dialog messages into SMessage items in the account's per-opponent plain and
 * encrypted buffers. notify handles each map entry as a one-message batch through
 * messageListFormatting, then broadcasts refresh intents once. File messages get a preview from a
 * readable local file when its path is known. Otherwise plain files may be queued on a
 * FilePreviewChainLoader; setFileCount turns this off at 30 files or more, except for videos.
 */
package im.sum.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import im.sum.chat.ImageManager;
import im.sum.chat.Utils;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.messagesV2.GroupDialogsResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.loaders.FilePreviewChainLoader;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.db.PathDAO;
import im.sum.store.db.PathDAOFactory;
import im.sum.utils.Log;
import im.sum.viewer.messages.chatcomponents.brodcastreceivers.BroadcastReceiversComponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupMessagesHandler {

    private final static String TAG = GroupMessagesHandler.class.getSimpleName();
    private final Account account;
    /**
     * Name-to-path map read once from PathDAO in the constructor; paths stored later are not seen
     * by this instance.
     */
    private final Map<String, String> filesPaths;
    private final ImageManager imageManager;
    private int fileCount;
    private boolean isDownloadPreview;

    public GroupMessagesHandler(Account account, Context context) {
        this.account = account;
        isDownloadPreview = true;
        PathDAO pathDAO = PathDAOFactory.create(context);
        this.filesPaths = pathDAO.getAll();
        imageManager = new ImageManager(context, 100, 100)
                .setIsScale(true)
                .setIsResize(true)
                .setIsCrop(false)
                .setUseOrientation(true);
    }

    /**
     * Sends two broadcasts, the MainActivity update action and the chat components' update action,
     * so listeners of either one refresh.
     */
    public static void updateMessages() {
        Intent updateDialog = new Intent("im.sum.chat.MainActivity.UpdateMessages");
        SUMApplication.app().sendBroadcast(updateDialog);

        Intent updateMessage = new Intent(BroadcastReceiversComponents.BROADCAST_ACTION_UPDATE_MESSAGES);
        SUMApplication.app().sendBroadcast(updateMessage);
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
        // For example, 29 files keep preview downloads on, while 30 turn them off.
        isDownloadPreview = fileCount < 30;
    }

    /**
     * Each map key is used as the opponent and carries a single message. An exception in one
     * message is logged and the remaining messages are still processed.
     */
    public void notify(GroupDialogsResponse response, Account account) {
        Log.d("GROUPRESPONSE", response.toString());
        try {
            for (String id : response.getMapMessages().keySet()) {
                String opponent = id;
                List<MessageData> message = new ArrayList<>(1);
                message.add(response.getMapMessages().get(id));
                try {
                    messageListFormatting(message, account, opponent);
                } catch (Exception e) {
                    Log.d(TAG, "group message formatting error for " + opponent + ": " + e);
                }
            }
            // Broadcast once after all entries, even if some of them failed formatting.
            updateMessages();
        } catch (Exception e) {
            Log.d(TAG, "group response handling error: " + e);
        }

    }

    /**
     * Fetches the opponent's two buffers once and sorts each message into them by type and
     * encryption. It then calls filterBuffer on both account-wide buffers for this opponent.
     */
    public void messageListFormatting(Collection<MessageData> response, Account account, String opponent) {
        List<SMessage> simpleBuffer = account.getMessagesBuffer(opponent);
        List<SMessage> cryptoBuffer = account.getMessagesCryptoBuffer(opponent);

        FilePreviewChainLoader chainLoader = new FilePreviewChainLoader(account);

        String type;
        String fileName;
        boolean isLoadable;
        for (MessageData messData : response) {
            Log.d("MESS_LAST_TEXT", messData.getRoomID() + " " + messData.getMessage());
            type = messData.getType();

            // File messages whose message is null are skipped entirely.
            if ("file".equals(type) && !messData.isMessageNull()) {
                SMessage messItem = fileOf(messData, account);

                // The path is looked up by the file name, and only a readable local file gets its
                // preview and path set here.
                fileName = filesPaths.get(messData.getFileName());
                isLoadable = Utils.fileCanRead(fileName);

                if (isLoadable) {
                    Log.d(TAG, " filName:" + fileName);
                    messItem.setFilePreview(messItem.isVideo() ? getVideoDrawable(fileName) : getBitmapDrawable(fileName));
                    messItem.setFilepath(fileName);
                    messItem.makeMessageType("file", account);
                }

                // Encrypted files go to the crypto buffer with no preview queued.
                if (messData.isEncrypted()) {
                    messItem.setEncrypted(true);
                    messItem.makeMessageType("file", account);
                    HistoryDialogHandler.addNotContained(cryptoBuffer, messItem);
                } else {
                    // Queued for preview loading when downloads are on and no local file exists,
                    // or for any video. For example, a readable local image is only given its
                    // type, while a video is always queued.
                    if ((isDownloadPreview && !isLoadable) ||
                            messItem.isVideo()) {
                        chainLoader.add(messItem);
                    } else {
                        messItem.makeMessageType("file", account);
                    }

                    HistoryDialogHandler.addNotContained(simpleBuffer, messItem);
                }
            }

            // Independent of the file check; types other than file and message are ignored.
            if ("message".equals(type)) {
                SMessage messItem = valueOf(messData, account);
                messItem.makeMessageType("text", account);
                if (messData.isEncrypted()) {
                    HistoryDialogHandler.addNotContained(cryptoBuffer, messItem);
                } else HistoryDialogHandler.addNotContained(simpleBuffer, messItem);
            }
        }

        account.getAllMessagesBuffer().filterBuffer(opponent);
        account.getAllMessagesCryptoBuffer().filterBuffer(opponent);

    }

    private Drawable getVideoDrawable(String fileName) {
        return new BitmapDrawable(ThumbnailUtils.
                createVideoThumbnail(fileName, 3));
    }

    private BitmapDrawable getBitmapDrawable(String fileName) {
        return new BitmapDrawable(imageManager.getFromFile(fileName));
    }

    /**
     * Builds a group text item that is marked read, has the own login as receiver, and has group
     * data looked up by room ID.
     */
    public SMessage valueOf(MessageData data, Account account) {
        SMessage message = SMessage.valueOf(data, account);
        message.setGroup(true);
        message.setReceiver(account.getLogin());
        message.setRoomID(data.getRoomID());
        message.setGroupData(account.getGroup(data.getRoomID()));
        // messageListFormatting sets the type again afterwards, to text.
        message.makeMessageType(data.getType(), account);
        message.setMessage(data.getMessage());
        message.setReaded(true);
        Log.d("valueOf", data.getRoomID() + " " + data.getMessage());
        return message;
    }

    /**
     * Same setup for file items, except that the message text is set before the type.
     */
    public SMessage fileOf(MessageData data, Account account) {
        SMessage message = SMessage.fileOf(data, account);
        message.setGroup(true);
        message.setReceiver(account.getLogin());
        message.setRoomID(data.getRoomID());
        message.setGroupData(account.getGroup(data.getRoomID()));
        message.setMessage(data.getMessage());
        message.makeMessageType(data.getType(), account);
        message.setReaded(true);
        return message;
    }
}
