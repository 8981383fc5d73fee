/*
 * Turns one-to-one dialog history into SMessage items in the account's per-opponent plain and
 * encrypted buffers. notify routes each message of a DialogsResponse to its opponent's buffers and
 * broadcasts refresh intents. messageListFormatting handles a batch for one known opponent under
 * the write lock and then calls filterBuffer. Both share handleMessData, which deduplicates with
 * addNotContained, attaches local file previews or queues preview loads, and rewrites some SafeUM
 * texts.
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
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.messagesV2.DialogsResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.event.EventController;
import im.sum.event.NotifyArgument;
import im.sum.event.argument.ErrorArgs;
import im.sum.loaders.FilePreviewChainLoader;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.db.PathDAO;
import im.sum.store.db.PathDAOFactory;
import im.sum.utils.Log;
import im.sum.viewer.messages.chatcomponents.brodcastreceivers.BroadcastReceiversComponents;
import im.sum.viewer.messages.chatcomponents.messages.NotifyAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HistoryDialogHandler {

    private final static String TAG = HistoryDialogHandler.class.getSimpleName();
    private final ImageManager imageManager;
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Only messageListFormatting takes this write lock; notify runs without it, and nothing here
     * takes the read lock.
     */
    private final Lock write = readWriteLock.writeLock();
    private Map<String, String> filesPaths;
    private boolean isDownloadPreview;
    private int fileCount;


    public HistoryDialogHandler(Context context) {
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
     * Linear scan by equals. It returns true when an equal item was already present and nothing
     * was added; for example, adding the same message twice returns false, then true.
     */
    public static boolean addNotContained(List<SMessage> list, SMessage messItem) {
        boolean isContained = false;
        SMessage temp;
        for (int i = 0; i < list.size(); i++) {
            temp = list.get(i);
            if (temp.equals(messItem)) {
                isContained = true;
                break;
            }
        }
        if (!isContained) {
            list.add(messItem);
        }
        return isContained;
    }

    private static String getOpponent(MessageData message, Account account) {
        // With own login "a": sender "a" to "b" gives "b", and sender "b" to "a" also gives "b".
        return message.getSender().contentEquals(account.getLogin()) ? message.getReceiver() : message.getSender();
    }

    public static void updateMessages() {
        Intent updateDialog = new Intent("im.sum.chat.MainActivity.UpdateMessages");
        SUMApplication.app().sendBroadcast(updateDialog);
        Intent updateMessage = new Intent(BroadcastReceiversComponents.BROADCAST_ACTION_UPDATE_MESSAGES);
        SUMApplication.app().sendBroadcast(updateMessage);
    }

    /**
     * Fires a NotifyAdapter event with TRANSCRIPT_MODE set to true.
     */
    public static void notifyAdapter() {
        NotifyArgument.newBuilder()
                .with("TRANSCRIPT_MODE", true)
                .event(NotifyAdapter.class)
                .build()
                .notifying();
    }

    public void notify(DialogsResponse response, Account account) {
        try {
            {
                // One preview loader is shared by all messages of the response, while buffers are
                // fetched per message because opponents differ.
                FilePreviewChainLoader chainLoader = new FilePreviewChainLoader(account);

                for (MessageData mess : response.getMessages()) {
                    String opponent = getOpponent(mess, account);

                    List<SMessage> simpleBuffer = account.getMessagesBuffer(opponent);
                    List<SMessage> cryptoBuffer = account.getMessagesCryptoBuffer(opponent);
                    handleMessData(account, simpleBuffer, cryptoBuffer, chainLoader, mess);
                }

                updateMessages();
            }
        } catch (Exception ex) {
            // Any exception stops the remaining messages and skips the broadcasts, unlike the
            // group handler, which goes on per entry.
            Utils.writeLog(TAG + " 115 " + ex.toString());
        }
    }

    public void messageListFormatting(Collection<MessageData> response, Account account, String opponent) {

        write.lock();

        try {
            List<SMessage> simpleBuffer = account.getMessagesBuffer(opponent);
            List<SMessage> cryptoBuffer = account.getMessagesCryptoBuffer(opponent);

            FilePreviewChainLoader chainLoader = new FilePreviewChainLoader(account);

            // Copied into an ArrayList so it can be walked by index.
            ArrayList<MessageData> messageData = new ArrayList<>(response);
            MessageData messData;
            for (int i = 0; i < messageData.size(); i++) {
                messData = messageData.get(i);

                handleMessData(account, simpleBuffer, cryptoBuffer, chainLoader, messData);

            }
            // Filtering runs only for this opponent, after the whole batch has been added.
            account.getAllMessagesBuffer().filterBuffer(opponent);
            account.getAllMessagesCryptoBuffer().filterBuffer(opponent);
        } finally {
            write.unlock();
        }

    }

    private void handleMessData(Account account, List<SMessage> simpleBuffer, List<SMessage> cryptoBuffer, FilePreviewChainLoader chainLoader, MessageData messData) {
        String type;
        String fileName;
        boolean isLoadable;
        type = messData.getType();
        if ("file".equals(type) && !messData.isMessageNull()) {
            // Built with SMessage.fileOf directly and marked read; no group data is set here.
            SMessage messItem = SMessage.fileOf(messData, account);
            messItem.setReaded(true);
            // The path comes from the name-to-path map read in the constructor, and a readable
            // file gets its preview and path at once.
            fileName = filesPaths.get(messData.getFileName());
            isLoadable = Utils.fileCanRead(fileName);

            if (isLoadable) {
                Log.d(TAG, " filName:" + fileName);
                messItem.setFilePreview(messItem.isVideo() ? getVideoDrawable(fileName) : getBitmapDrawable(fileName));
                messItem.setFilepath(fileName);
                messItem.makeMessageType("file", account);
            }
            // Encrypted files are added to the crypto buffer without any preview load.
            if (messData.isEncrypted()) {
                messItem.makeMessageType("file", account);
                addNotContained(cryptoBuffer, messItem);
            } else if (!addNotContained(simpleBuffer, messItem)) {
                // newly added file messages load their preview or get their type here
                if ((isDownloadPreview && !isLoadable) ||
                        messItem.isVideo()) {
                    // For example, with downloads on and no local copy, an image is queued; a
                    // video is queued even when its file is local.
                    chainLoader.add(messItem);
                } else {
                    messItem.makeMessageType("file", account);
                }
            }
        }

        if ("message".equals(type)) {
            SMessage messItem = SMessage.valueOf(messData, account);
            messItem.setReaded(true);
            // A SafeUM text starting with "{" is parsed as device data and replaced by the device
            // name, IP and date/time on separate lines. If parsing throws, the error goes to
            // EventController and the text stays unchanged.
            if ("SafeUM".equals(messItem.getSender())) {
                if ((messItem.getMessage() != null) && (messItem.getMessage().startsWith("{"))) {
                    try {
                        DeviceData deviceData = new DeviceData(messItem.getMessage());
                        messItem.setMessage((deviceData.getDeviceName() + "\r\nIP: " + deviceData.getIP() + "\r\n" + deviceData.getDateTime()));
                    } catch (Exception e) {
                        EventController.e(ErrorArgs.newBuilder().exception(e).sorces(getClass()).reason("SafeUM message parsing").build());
                    }
                }
            }

            if ("SafeUM".contentEquals(messItem.getSender()) && "upd_01".equals(messItem.getMessage())) {
                // Runs after the device-data rewrite, so only a raw "upd_01" text is swapped.
                messItem.setMessage(StaticData.needToUpdateTextMessage);
            }

            // Equal items already in the buffer are not added again, so replayed history does not
            // duplicate messages.
            if (messData.isEncrypted()) {
                addNotContained(cryptoBuffer, messItem);
            } else {
                addNotContained(simpleBuffer, messItem);
            }

            Log.d("CurrentState", "state crypto:" + cryptoBuffer.size() + "open buff:" + simpleBuffer.size());
        }
    }

    private Drawable getVideoDrawable(String fileName) {
        return new BitmapDrawable(ThumbnailUtils.
                createVideoThumbnail(fileName, 3));
    }

    private BitmapDrawable getBitmapDrawable(String fileName) {
        return new BitmapDrawable(imageManager.getFromFile(fileName));
    }


    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
        // Same threshold as the group handler: below 30 files, previews are downloaded.
        isDownloadPreview = fileCount < 30;
    }
}
