/*
 * Processes incoming group chat messages: raw input is parsed into a ChatsNewMessage, offered
 * first to the signal handlers, and otherwise merged into the account's plain or encrypted message
 * buffer, followed by notifications and UI refresh broadcasts for unread items. File messages go
 * through the shared FileLoaderControl queue. Encrypted files are downloaded straight away with a
 * CryptoDownloadSupporter and a DownloadGUICallBack. Unencrypted files first fetch a preview, and
 * its PreviewCallBack then queues the full download. The callbacks write progress, status,
 * preview, path and MIME type back onto the same SMessage, and each finish releases that message's
 * slot in the loader.
 */
package im.sum.controllers;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import im.sum.chat.ImageManager;
import im.sum.chat.MainActivity;
import im.sum.configuration.Resources;
import im.sum.connections.FileClient;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.fileV2.UploadResponse;
import im.sum.data_types.api.messagesV2.ChatsNewMessage;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.collection.MessageBuffer;
import im.sum.event.NotifyArgument;
import im.sum.loaders.FileLoader;
import im.sum.loaders.downloaders.CryptoDownloadSupporter;
import im.sum.loaders.downloaders.DownloadSupporter;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.RingtonePlayer;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.db.PathDAO;
import im.sum.store.db.PathDAOFactory;
import im.sum.utils.Log;
import im.sum.viewer.filesutiles.MimeTypesUtiles;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.messages.chatcomponents.brodcastreceivers.BroadcastReceiversComponents;
import im.sum.viewer.messages.chatcomponents.messages.NotifyAdapter;

import java.io.File;

/**
 * Both constructors build the same collaborators, and all message handling depends on the account
 * field being set.
 */
public class IncomingGroupMessHandler extends IncomingHandler {
    private static final String TAG = IncomingGroupMessHandler.class.getSimpleName();
    private final PathDAO pathDAO;
    private final ImageManager imageManager;

    /**
     * Gets the first chance at every incoming message in notify; messages it consumes are not
     * buffered or notified.
     */
    protected SignalMessageHandlers signalMessageHandlers;
    private FileLoaderControl fileLoaderControl;
    protected Account account;


    public IncomingGroupMessHandler(Account account) {
        this.account = account;
        this.pathDAO = PathDAOFactory.create(SUMApplication.app());
        // Builds 100x100 thumbnails, scaled, resized, uncropped and orientation-corrected, used by
        // getBitmapDrawable for downloaded image previews.
        this.imageManager = new ImageManager(SUMApplication.app(), 100, 100)
                .setIsScale(true)
                .setIsResize(true)
                .setIsCrop(false)
                .setUseOrientation(true);
        this.signalMessageHandlers = new SignalMessageHandlers(account);
        this.fileLoaderControl = FileLoaderControl.getLoader();
    }

    /**
     * Does not assign account, so SignalMessageHandlers receives the field's current null value;
     * the protected account must be set before notify or any account-using method runs.
     */
    public IncomingGroupMessHandler() {
        this.pathDAO = PathDAOFactory.create(SUMApplication.app());
        this.imageManager = new ImageManager(SUMApplication.app(), 100, 100)
                .setIsScale(true)
                .setIsResize(true)
                .setIsCrop(false)
                .setUseOrientation(true);
        this.signalMessageHandlers = new SignalMessageHandlers(account);
        this.fileLoaderControl = FileLoaderControl.getLoader();
    }

    @Override
    public void handle(String input) {
        // Parses the raw string and passes it on; all further handling is in notify.
        notify(ChatsNewMessage.valueOf(input));
    }

    public void notify(ChatsNewMessage message) {
        // Handling continues only when the signal handlers return false for the payload and the
        // inherited ignore flag is off.
        if (!signalMessageHandlers.callDataHandle(message.getData()) && !ignore) {
            MessageData data = message.getData();

            // Must be checked before handleMessageData, because getExist inserts new messages into
            // the buffer, after which every lookup would find them.
            boolean isMessageInBuffer = isAlreadyInBuffer(data);
            // Records the message ID under its room ID in the account's multimap, even for
            // duplicates already in the buffer.
            account.getDataBaseIDMultimap().put(data.getRoomID(), data.getID());

            chooseMessagesBuffer(data.isEncrypted());
            SMessage messItem = handleMessageData(data);

            // Messages built by valueOf or fileOf start unread, so new ones always pass this
            // check; an existing buffered item keeps its own read state.
            if (!messItem.isReaded()) {
                // this is required to prevent notifications from displaying in inappropriate cases
                if (StaticData.CHAT_MESSAGES_IS_ACTIVE && MainActivity.getContactsLogin() != null) {
                    // While a chat screen is active with a contact open, taskbar notifications are
                    // allowed only when the receiver differs, case-insensitively, from that open
                    // login.
                    StaticData.NOTIFICATION_IN_TASKBAR_ENABLE = !message.getReceiver().equalsIgnoreCase(MainActivity.getContactsLogin());
                }

                // A first arrival updates message statistics; a repeat is not counted again and
                // forces taskbar notification off.
                if (!isMessageInBuffer)
                    account.countMessageStatistic(message);
                else
                    StaticData.NOTIFICATION_IN_TASKBAR_ENABLE = !isMessageInBuffer;

                // Messages sent by the account's own login never raise a notification.
                if (StaticData.NOTIFICATION_IN_TASKBAR_ENABLE && !message.getSender().equalsIgnoreCase(account.getLogin())) {
                    if (message.isEncrypted()) {
                        // Encrypted messages notify only when fake mode is not activated;
                        // unencrypted ones take the else branch and notify without that check.
                        if (!account.isFakeActivated()) {
                            NotificationsController.getInstance().showNotification(data, account);
                            account.setContactSendedLastNewMessage(message.getReceiver());
                            RingtonePlayer.getInstance().mediaNotification();
                        }
                    } else {
                        NotificationsController.getInstance().showNotification(data, account);
                        account.setContactSendedLastNewMessage(message.getReceiver());
                        RingtonePlayer.getInstance().mediaNotification();
                    }
                }

                // Runs for every unread message, even when no notification was shown, then asks
                // the adapter to scroll to the bottom.
                updateMessages();
                NotifyArgument.newBuilder().
                        with("SCROLL_TO_DOWN", true).
                        event(NotifyAdapter.class).
                        build().
                        notifying();

            }
        }
    }

    /**
     * A message counts as present when its ID is found within its room in the buffer that matches
     * its encryption flag.
     */
    public boolean isAlreadyInBuffer(MessageData data) {
        MessageBuffer buffer = chooseMessagesBuffer(data.isEncrypted());
        SMessage mess = buffer.getByID(data.getID(), data.getRoomID());
        return mess != null;
    }

    /**
     * getExist runs first so the returned item is the buffered instance, and later file or
     * decryption steps change that shared object.
     */
    protected SMessage handleMessageData(MessageData data) {
        String type = data.getType();
        SMessage messItem = getExist(data);
        if ("file".equals(type) && !data.isMessageNull()) {
            handleFileData(data, messItem);
        }
        // Encrypted text is decrypted only once the account key is verified; otherwise the item
        // stays in the buffer in encrypted form.
        if ("message".equals(type) && data.isEncrypted() && account.isKeyVerified()) {
            IncomingMessagesHandler.decryptMessage(data, account, messItem);
        }

        return messItem;
    }

    private MessageBuffer chooseMessagesBuffer(boolean isEncrypted) {
        return isEncrypted ? account.getAllMessagesCryptoBuffer() : account.getAllMessagesBuffer();
    }

    /**
     * Encrypted files are queued for a full download at once, while plain files start with a
     * preview download.
     */
    private void handleFileData(MessageData data, SMessage messItem) {
        if (data.isEncrypted()) {
            messItem.makeMessageType("file", account);

            // The crypto parameters are set through init before the download path is read on the
            // next line.
            DownloadSupporter cryptoDownloadSupporter = new CryptoDownloadSupporter(messItem.getmData(), im.sum.loaders.AbstractSupporter.FileType.IMAGE);
            ((CryptoDownloadSupporter) cryptoDownloadSupporter).init(account.getCryptParams());
            messItem.setFilepath(cryptoDownloadSupporter.getDownloadFilePath());

            DownloadSupporter downloader = cryptoDownloadSupporter;
            // Without a verified key the item keeps its file type and path, but nothing is queued.
            if (account.isKeyVerified()) {
                fileLoaderControl.fileLoad(
                        FileLoader.newBuilder().
                                callBack(new DownloadGUICallBack(messItem, downloader)).
                                account(account).
                                downloadStrategy(downloader).
                                fileItem(messItem).build());
            }
        } else {
            // Marked "ignore" until PreviewCallBack.finish switches the type to "file" and queues
            // the full download.
            messItem.makeMessageType("ignore", account);
            fileLoaderControl.fileLoad(
                    FileLoader.newBuilder().
                            callBack(new PreviewCallBack(messItem)).
                            account(account).
                            downloadStrategy(new DownloadSupporter(data, im.sum.loaders.AbstractSupporter.FileType.PREWIEV)).
                            fileItem(messItem).build());
        }
    }

    /**
     * File messages are built by fileOf and all others by valueOf; both then get the account's
     * group data for the room.
     */
    public SMessage toMessagesInWordsFormat(MessageData data) {
        String type = data.getType();
        final SMessage sMessage;

        if ("file".equals(type))
            sMessage = fileOf(data);
        else
            sMessage = valueOf(data);

        sMessage.setGroupData(account.getGroup(data.getRoomID()));
        return sMessage;
    }

    /**
     * Sends two broadcasts, one on the main activity's update action and one on the receivers
     * component action, so listeners on either refresh.
     */
    protected void updateMessages(){
        Intent intent = new Intent("im.sum.chat.MainActivity" +
                ".UpdateMessages");
        SUMApplication.app().sendBroadcast(intent);

        Intent intent2 = new Intent(BroadcastReceiversComponents.BROADCAST_ACTION_UPDATE_MESSAGES);
        SUMApplication.app().sendBroadcast(intent2);
    }

    /**
     * Creates and buffers a missing message, or updates an existing one in place and refreshes the
     * history adapter.
     */
    private SMessage getExist(MessageData data) {
        Log.d(TAG, data.getMessage());

        MessageBuffer messagesBuffer = chooseMessagesBuffer(data.isEncrypted());

        // Looked up by room ID here, as in isAlreadyInBuffer.
        SMessage mess = messagesBuffer.getByID(data.getID(), data.getRoomID());
        if (mess == null) {
            mess = toMessagesInWordsFormat(data);
            // Appended to the room's list and then filtered, so the returned instance is the one
            // other code later looks up by ID.
            messagesBuffer.getMessagesBuffer(data.getRoomID()).add(mess);
            messagesBuffer.filterBuffer(data.getRoomID());
        } else {
            // A null payload on a known message turns it into decrypted plain text using
            // getNotNullMessage.
            if (data.isMessageNull()) {
                mess.setDecrypt(true);
                mess.setEncrypted(false);
                mess.makeMessageType("text", account);
                mess.setMessage(data.getNotNullMessage());
            }
            // An edit replaces the text and shows the edited status in place of the received
            // status.
            if (data.isEdited()) {
                mess.setEdited(true);
                mess.setReceivedStatus(Resources.Text.MESSAGE_EDITED);
                mess.setMessage(data.getNotNullMessage());
            }
            HistoryDialogHandler.notifyAdapter();
        }
        return mess;
    }


    /**
     * Every group message built here is marked group and unread, with the account login as
     * receiver and the room ID copied from the data.
     */
    public SMessage valueOf(MessageData data) {
        SMessage message = SMessage.valueOf(data, account);
        message.setGroup(true);
        message.setReaded(false);
        message.setReceiver(account.getLogin());
        message.setRoomID(data.getRoomID());
        return message;
    }

    public SMessage fileOf(MessageData data) {
        SMessage message = SMessage.fileOf(data, account);
        message.setGroup(true);
        message.setReaded(false);
        message.setReceiver(account.getLogin());
        message.setRoomID(data.getRoomID());
        return message;
    }



    /**
     * The MICRO_KIND frame can come back null; finish checks the drawable's bitmap for that case.
     */
    private Drawable getVideoDrawable(String fileName) {
        return new BitmapDrawable(ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Images.Thumbnails.MICRO_KIND));
    }

    private BitmapDrawable getBitmapDrawable(String fileName) {
        return new BitmapDrawable(imageManager.getFromFile(fileName));
    }

    /**
     * Tracks one file download for one SMessage and reflects progress and result in the chat list.
     */
    public final class DownloadGUICallBack extends GUICallBack {
        private SMessage fileItem;
        private final DownloadSupporter downloader;

        private DownloadGUICallBack(SMessage fileItem, DownloadSupporter downloader) {
            this.fileItem = fileItem;
            this.downloader = downloader;
        }

        @Override
        public void updateFileProcess(int currentChunk) {
            // The double division avoids integer truncation to zero: chunk 3 of 8 gives 3/8*100 =
            // 37.5, cast to 37, and the status becomes "37".
            Integer currentState = (int) ((double) currentChunk / downloader.getChunksNumber() * 100);
            Log.d("FILEDEV",
                    "currentState: " + currentState + "|currentChunk "
                            + currentChunk + "|fileData.getChunksNumber() " + downloader.getChunksNumber());
            fileItem.setReceivedStatus(currentState.toString());
            fileItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADING);
            HistoryDialogHandler.notifyAdapter();
        }

        @Override
        public void finish(final FileClient.FileState finishCode) {
            // Releases this file's slot and advances the queue before the finish code is checked,
            // so every outcome moves the loader on.
            fileLoaderControl.decrease(account, fileItem.getId());
            fileLoaderControl.nexFiles();

            if (finishCode == FileClient.FileState.INVALID_HASH) {
                // A hash mismatch gives an error status and a damaged preview, which uses the
                // encrypted variant for encrypted items.
                Drawable drawable = fileItem.isEncrypted() ? Resources.FilePreview.PREVIEW_ENCRYPTED_DAMAGED
                        : Resources.FilePreview.PREVIEW_DAMAGED;
                fileItem.setDownloadStatus(SMessage.DownloadStatus.ERROR);
                fileItem.setFilePreview(drawable);
                NotifyArgument.newBuilder().
                        with("TRANSCRIPT_MODE", false).
                        event(NotifyAdapter.class).
                        build().notifying();
            }

            // A finished download whose file cannot be read gets no further update.
            if (finishCode == FileClient.FileState.FINISH && downloader.getFile().canRead()) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        fileItem.setReceivedStatus(finishCode.getMessage());
                        fileItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADED);
                        // Only encrypted items or items still showing the default preview get a
                        // new preview built from the downloaded file.
                        if (fileItem.isEncrypted() || fileItem.hasDefaultPreview()) {
                            Drawable preView;
                            if (fileItem.isVideo()) {
                                preView = getVideoDrawable(downloader.getDownloadFilePath());
                            } else {
                                preView = getBitmapDrawable(downloader.getDownloadFilePath());
                            }
                            // The cast holds because both helpers return BitmapDrawable; a null
                            // bitmap clears the preview and sets the status text to "null".
                            if (((BitmapDrawable) preView).getBitmap() == null) preView = null;
                            if (preView == null) fileItem.setReceivedStatus("null");

                            fileItem.setFilePreview(preView);
                        }
                        fileItem.setFilepath(downloader.getDownloadFilePath());
                        File file = downloader.getFile();
                        // Stores the downloaded file's path and name through PathDAO.
                        pathDAO.savePath(file.getPath(), file.getName());
                        fileItem.setMimeType(MimeTypesUtiles.getContentType(downloader.getFile()));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        NotifyArgument.newBuilder().
                                with("TRANSCRIPT_MODE", false).
                                event(NotifyAdapter.class).
                                build().notifying();
                    }
                }.execute();
            }
        }

        @Override
        public void errorUploading(final UploadResponse error) {
            Log.d("FILEDEV", "errorUploading: " + error);
            fileItem.setReceivedStatus("ERROR");
            fileItem.setDownloaded(true);
            HistoryDialogHandler.notifyAdapter();
        }
    }

    /**
     * Handles the end of a plain file's preview download and then queues that file's full
     * download.
     */
    public final class PreviewCallBack extends GUICallBack {
        private final SMessage sMessage;
        private final DownloadSupporter downloader;

        public PreviewCallBack(SMessage sMessage) {
            this.sMessage = sMessage;
            // Built from the message's own data with the IMAGE type; this supporter is used for
            // the later full download, not for the preview.
            downloader = new DownloadSupporter(sMessage.getmData(), im.sum.loaders.AbstractSupporter.FileType.IMAGE);
        }

        @Override
        public void finish(final FileClient.FileState finishCode) {
            // On a hash mismatch the error status and damaged preview are set, but the type switch
            // and full download below still run.
            if (finishCode == FileClient.FileState.INVALID_HASH) {
                Drawable drawable = sMessage.isEncrypted() ? Resources.FilePreview.PREVIEW_ENCRYPTED_DAMAGED
                        : Resources.FilePreview.PREVIEW_DAMAGED;
                sMessage.setDownloadStatus(SMessage.DownloadStatus.ERROR);
                sMessage.setFilePreview(drawable);
            }
            sMessage.makeMessageType("file", IncomingGroupMessHandler.this.account);

            NotifyArgument.newBuilder().
                    with("SCROLL_TO_DOWN", true).
                    event(NotifyAdapter.class).
                    build().notifying();

            // Releases the preview's slot before queueing the full download for the same message
            // ID.
            fileLoaderControl.decrease(account, sMessage.getId());
            fileLoaderControl.fileLoad(
                    FileLoader.newBuilder().
                            callBack(new DownloadGUICallBack(sMessage, downloader)).
                            account(IncomingGroupMessHandler.this.account).
                            downloadStrategy(downloader).
                            fileItem(sMessage).
                            build());
        }
    }
}
