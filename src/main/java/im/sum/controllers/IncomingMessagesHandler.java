/*
 * Turns incoming chat events into SMessage items held in the account's message buffers, decrypting
 * text and scheduling file downloads along the way. handle parses raw input into a ChatsNewMessage
 * and passes it to notify. notify first lets the signal-call handlers consume the message;
 * otherwise it records the database ID, finds or creates the item through handleMessageData, and
 * raises a notification, a ringtone and a scroll only for items not already read. Plain files load
 * a preview through PreviewCallBack, which then starts the full download with DownloadGUICallBack;
 * encrypted files go straight to the full download once the key is verified. DeleteDBListener,
 * registered by the account constructor, later sends delete requests for the database IDs
 * collected by notify.
 */
package im.sum.controllers;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.google.common.eventbus.Subscribe;

import im.sum.chat.ImageManager;
import im.sum.chat.MainActivity;
import im.sum.configuration.Resources;
import im.sum.connections.FileClient;
import im.sum.crypto.JCipher;
import im.sum.crypto.adaptors.DecryptHelper;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.fileV2.UploadResponse;
import im.sum.data_types.api.groups.DeleteNewGroupMessageRequest;
import im.sum.data_types.api.messagesV2.ChatsNewMessage;
import im.sum.data_types.api.messagesV2.DeleteNewRequest;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.collection.MessageBuffer;
import im.sum.event.EventController;
import im.sum.event.NotifyArgument;
import im.sum.event.argument.ErrorArgs;
import im.sum.loaders.AbstractSupporter;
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
import im.sum.viewer.messages.chatcomponents.messages.NotifyAdapter;

import java.io.File;
import java.util.Collection;

public class IncomingMessagesHandler extends IncomingHandler {
    private static final String TAG = IncomingMessagesHandler.class.getSimpleName();
    /**
     * Builds 100x100 scaled, orientation-corrected, uncropped bitmaps that become the previews of
     * finished image downloads.
     */
    private final ImageManager imageManager;
    protected Account account;
    /**
     * Gets the first look at every message in notify; when it reports a secured call process, the
     * message goes no further.
     */
    protected SignalMessageHandlers p2PHandlers;
    private FileLoaderControl fileLoaderControl;
    private PathDAO pathDAO;

    public IncomingMessagesHandler(Account account) {
        this.account = account;
        // Only this constructor sets account and p2PHandlers and registers the delete listener, so
        // notify and file handling need an instance built here.
        pathDAO = PathDAOFactory.create(SUMApplication.app());
        imageManager = new ImageManager(SUMApplication.app(), 100, 100)
                .setIsScale(true)
                .setIsResize(true)
                .setIsCrop(false)
                .setUseOrientation(true);
        p2PHandlers = new SignalMessageHandlers(account);
        fileLoaderControl = FileLoaderControl.getLoader();
        // Each handler built with an account registers its own listener, which deletes through
        // that account's connections.
        EventController.getInstance().register(new DeleteDBListener());
    }

    /**
     * Sets up only the path store, image manager and loader; account and p2PHandlers stay null.
     */
    public IncomingMessagesHandler() {
        pathDAO = PathDAOFactory.create(SUMApplication.app());
        imageManager = new ImageManager(SUMApplication.app(), 100, 100)
                .setIsScale(true)
                .setIsResize(true)
                .setIsCrop(false)
                .setUseOrientation(true);
        fileLoaderControl = FileLoaderControl.getLoader();
    }

    /**
     * simple decrypt message
     *
     * @param message  - message data
     * @param account  - user account
     * @param messItem - sMessage work with it
     */
    public static void decryptMessage(MessageData message, Account account, SMessage messItem) {
        JCipher cipher = new JCipher(message.getKey());
        cipher.setMessage(message.getMessage());
        DecryptHelper decryptor = new DecryptHelper();
        // DecryptHelper decrypts the message data with the account's private crypt params; the
        // resulting plain text then replaces the item's text.
        String plainText = decryptor.cipherText(message)
                .privateParams(account.getCryptParams())
                .decrypt();

        messItem.setMessage(plainText);
        messItem.setEncrypted(false);
        // The item is flagged decrypted and no longer encrypted, and the adapter refresh lets the
        // open chat show the plain text at once.
        messItem.setDecrypt(true);
        HistoryDialogHandler.notifyAdapter();
    }

    /**
     * Parses the incoming message and passes it on
     *
     * @param input - raw message
     */
    @Override
    public void handle(String input) {
        // Parsing happens before notify's try block, so anything thrown while building the
        // ChatsNewMessage reaches the caller instead of the error event.
        notify(ChatsNewMessage.valueOf(input));
    }

    public void notify(ChatsNewMessage message) {
        try {
            MessageData messData = message.getData();
            Log.d(TAG, messData.toString());
            String type = messData.getType();

            //update safeum
            if ("message".equals(type) && message.getSender() != null && "SafeUM".contentEquals(message.getSender())) {
                Log.d(TAG, "117 line message.getMessage(): " + message.getMessage());
                if ("upd_01".contentEquals(message.getMessage())) {
                    Log.d(TAG, "120 line");
                    if ("upd_01".contentEquals(message.getMessage())) {
                        Log.d(TAG, "122 line, messData.getMesage(): " + messData.getMessage());
                        // This runs only for a "message" from sender SafeUM whose text is upd_01:
                        // the code is saved, an update notification shown, and both texts replaced
                        // with the need-to-update message before normal handling continues.
                        UpdateHandler.getInstance().saveUpdateCode("upd_01");

                        NotificationsController.getInstance().showNeedToUpdateNotification();

                        message.setMessage(StaticData.needToUpdateTextMessage);
                        messData.setMessage(StaticData.needToUpdateTextMessage);
                    }
                }
            }

            //p2p hadnler
            boolean securedCallProcessEnabled = p2PHandlers.callDataHandle(messData);
            // A message taken by the call handler, or one arriving while the inherited ignore flag
            // is set, is neither buffered nor notified.
            if (securedCallProcessEnabled) {
                //exit
            } else if (ignore) {
                //exit is ignore message
            } else {
                Log.d(TAG, "data: " + messData);
                // The ID is stored under the sender so DeleteDBListener can later send a delete
                // request for each ID of that key.
                account.getDataBaseIDMultimap().put(messData.getSender(), messData.getID());
                // The buffer check must come before handleMessageData, because getExist adds new
                // items to the buffer; checked afterwards, every message would look buffered.
                boolean isMessageInBuffer = isAlreadyInBuffer(messData);
                SMessage messItem = handleMessageData(messData);
                // An item already in the buffer is marked read, which skips the notification,
                // sound and scroll below.
                messItem.setReaded(isMessageInBuffer);

                Log.d("MessInBuf", "isInBuff:" + isMessageInBuffer + " " + messData);

                if (messItem != null && !messItem.isReaded()) {
                    notifyIfAllowed(message, messData, isMessageInBuffer);

                    // The ringtone plays only for new messages: plain ones always, encrypted ones
                    // only while the fake mode is off.
                    if (!isMessageInBuffer) {
                        if (message.isEncrypted() && !account.isFakeActivated()) {
                            RingtonePlayer.getInstance().mediaNotification();
                        } else if (!message.isEncrypted()) {
                            RingtonePlayer.getInstance().mediaNotification();
                        }
                    }

                    HistoryDialogHandler.updateMessages();

                    // Tells the NotifyAdapter listeners to scroll the message list to the bottom.
                    NotifyArgument.newBuilder()
                            .with("SCROLL_TO_DOWN", true)
                            .event(NotifyAdapter.class)
                            .build()
                            .notifying();
                }
            }

        } catch (Exception e) {
            // Any failure is reported as an error event carrying the message as its reason, rather
            // than thrown to the caller.
            EventController.e(
                    ErrorArgs.newBuilder()
                            .exception(e)
                            .sorces(getClass())
                            .reason("message: " + message)
                            .build()
            );
        }
    }

    /**
     * let choose message buffer
     *
     * @param isEncrypted - message can be as encrypted as not
     * @return crypto buffer for encrypted messages, plain buffer otherwise
     */
    private MessageBuffer chooseBuffer(boolean isEncrypted) {
        return (isEncrypted) ? account.getAllMessagesCryptoBuffer() : account.getAllMessagesBuffer();
    }

    /**
     * Decides through the shared StaticData.NOTIFICATION_IN_TASKBAR_ENABLE flag. Example: sender
     * equals the open contact, isInTheDialog is true, and the message is encrypted while crypto
     * mode is on, so the flag becomes false and no notification appears; the same message in plain
     * mode would notify.
     */
    private void notifyIfAllowed(ChatsNewMessage message, MessageData messData, boolean isMessageInBuffer) {
        if (StaticData.CHAT_MESSAGES_IS_ACTIVE) { //ЕСЛИ В ДАННЫЙ МОМЕНТ ОТКРЫТ ЧАТ
            if (MainActivity.getContactsLogin() != null) {
                if (message.getSender().equalsIgnoreCase(MainActivity.getContactsLogin())) {
                    //если сообщение пришло от открытого сейчас диалога, то ставим ограничение на показ нотификации
                    StaticData.NOTIFICATION_IN_TASKBAR_ENABLE = false;
                }
            }
        }
        //Если в данный момент открыт диалог с отправителем в том же режиме
        //шифрования, что и сообщение, нотификация не показывается.
        StaticData.NOTIFICATION_IN_TASKBAR_ENABLE = !(MainActivity.getContactsLogin() != null && message.getSender().contentEquals(MainActivity.getContactsLogin()) && StaticData.isInTheDialog && message.isEncrypted() == MainActivity.isCryptoModeEnabled);

        // Only new messages update the account's statistics; a buffered one forces the flag to
        // false so it is never notified twice.
        if (!isMessageInBuffer) { //Если сообщение новое
            //Записываем счетчик принятых сообщений
            account.countMessageStatistic(message);
        } else {
            StaticData.NOTIFICATION_IN_TASKBAR_ENABLE = !isMessageInBuffer;
        }

        // Messages from the account's own login never notify; encrypted ones notify only while the
        // fake mode is off, and every shown notification records the sender as the last
        // new-message contact.
        if (StaticData.NOTIFICATION_IN_TASKBAR_ENABLE && !message.getSender().equalsIgnoreCase(account.getLogin())) {
            if (message.isEncrypted()) {
                if (!account.isFakeActivated()) {
                    NotificationsController.getInstance().showNotification(messData, account);
                    account.setContactSendedLastNewMessage(message.getSender());
                }
            } else {
                if ("file".equals(message.getType())) {
                    NotificationsController.getInstance().showNotification(messData, account);
                    account.setContactSendedLastNewMessage(message.getSender());
                } else {
                    NotificationsController.getInstance().showNotification(messData, account);
                    account.setContactSendedLastNewMessage(message.getSender());
                }
            }
        }
    }

    /**
     * Encrypted files are typed "file" and get their final path from the crypto downloader before
     * any download, so an unverified key leaves the path set but nothing loading. Plain files are
     * typed "ignore" until PreviewCallBack retypes them and starts the full download.
     */
    private void handleFileData(MessageData messData, SMessage messItem) {
        if (messData.isEncrypted()) {
            messItem.makeMessageType("file", account);
            CryptoDownloadSupporter cryptoDownloadSupporter = new CryptoDownloadSupporter(messItem.getmData(), AbstractSupporter.FileType.IMAGE);
            cryptoDownloadSupporter.init(account.getCryptParams());
            messItem.setFilepath(cryptoDownloadSupporter.getDownloadFilePath());

            DownloadSupporter downloader = cryptoDownloadSupporter;
            if (account.isKeyVerified()) {
                fileLoaderControl.fileLoad(FileLoader.newBuilder()
                        .callBack(new DownloadGUICallBack(messItem, downloader))
                        .account(account)
                        .downloadStrategy(downloader)
                        .fileItem(messItem)
                        .build());
            }
        } else {
            messItem.makeMessageType("ignore", account);
            //make downloader
            fileLoaderControl.fileLoad(FileLoader.newBuilder()
                    .callBack(new PreviewCallBack(messItem))
                    .account(account)
                    .downloadStrategy(new DownloadSupporter(messData, AbstractSupporter.FileType.PREWIEV))
                    .fileItem(messItem)
                    .build());
        }
    }


    /**
     * Finds or creates the message item, decrypts text and starts file loading if needed
     *
     * @param messData - message data
     * @return the message item
     */

    public SMessage handleMessageData(MessageData messData) {
        // Returns the buffered item for this ID and sender, or a freshly created one that has
        // already been added to the buffer.
        NewMessage messItem = getExist(messData);
        Log.d(TAG, "item: " + messItem.message);

        // Encrypted text is decrypted only with a verified key and a non-null body; otherwise the
        // item keeps its encrypted text.
        if ("message".equals(messData.getType()) && messData.isEncrypted()) {
            if (account.isKeyVerified() && !messData.isMessageNull()) {
                decryptMessage(messData, account, messItem.message);
            }
        }

        // create downloader for item if it needed
        if ("file".equals(messData.getType())) {
            if (!messData.isMessageNull()) {
                // Downloads start only for newly created items, so a repeated event for the same
                // file does not load it again.
                if (!messItem.contains) {
                    handleFileData(messData, messItem.message);
                }
            }
        }

        return messItem.message;
    }

    /**
     * The buffer is chosen by the encryption flag and searched by message ID and sender; contains
     * records whether the item already existed.
     */
    private NewMessage getExist(MessageData data) {
        boolean contains = false;
        //get message list to check in
        MessageBuffer buffer = chooseBuffer(data.isEncrypted());
        //get existing message
        SMessage mess = buffer.getByID(data.getID(), data.getSender());

        if (mess == null) {
            mess = formattingMessage(data);
            // A new item is appended to the sender's list, after which filterBuffer runs on that
            // sender's messages.
            buffer.getMessagesBuffer(data.getSender()).add(mess);
            buffer.filterBuffer(data.getSender());
        } else {
            contains = true;

            // An existing item whose new data has a null body becomes a read, decrypted plain-text
            // item holding the not-null text.
            if (data.isMessageNull()) {
                mess.setDecrypt(true);
                mess.setEncrypted(false);
                mess.setReaded(true);
                mess.makeMessageType("text", account);
                mess.setMessage(data.getNotNullMessage());
            }

            // An edit replaces the text and sets the received status to the edited marker.
            if (data.isEdited()) {
                mess.setEdited(true);
                mess.setReceivedStatus(Resources.Text.MESSAGE_EDITED);
                mess.setMessage(data.getNotNullMessage());
            }

            HistoryDialogHandler.notifyAdapter();
        }

        return new NewMessage(mess, contains);
    }

    /**
     * simple test the message to save in buff
     *
     * @param data - message data
     * @return true if already in buffer
     */
    public boolean isAlreadyInBuffer(MessageData data) {
        // Same lookup as getExist but without creating or changing anything.
        MessageBuffer buffer = chooseBuffer(data.isEncrypted());
        SMessage mess = buffer.getByID(data.getID(), data.getSender());
        return mess != null;
    }

    /**
     * make simply message
     *
     * @param data - message data
     * @return SMessage object
     */
    public SMessage formattingMessage(MessageData data) {
        String type = data.getType();
        SMessage sMessage;
        // "file" messages are built with fileOf; every other type goes through valueOf.
        if ("file".equals(type)) {
            // make file
            sMessage = SMessage.fileOf(data, account);
        } else {
            sMessage = SMessage.valueOf(data, account);
        }

        return sMessage;
    }

    /**
     * Uses the platform's micro-sized video thumbnail of the downloaded file as its preview.
     */
    private Drawable getVideoDrawable(String fileName) {
        return new BitmapDrawable(
                SUMApplication.app().getResources(),
                ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Video.Thumbnails.MICRO_KIND)
        );
    }

    private BitmapDrawable getBitmapDrawable(String fileName) {
        return new BitmapDrawable(
                SUMApplication.app().getResources(),
                imageManager.getFromFile(fileName)
        );
    }

    /**
     * Runs after the preview load of a plain file; its own downloader targets the full image,
     * built from the item's data.
     */
    public final class PreviewCallBack extends GUICallBack {
        private final SMessage sMessage;
        private final DownloadSupporter downloader;

        public PreviewCallBack(SMessage sMessage) {
            this.sMessage = sMessage;
            this.downloader = new DownloadSupporter(sMessage.getmData(), AbstractSupporter.FileType.IMAGE);
        }

        @Override
        public void finish(FileClient.FileState finishCode) {

            // On an invalid hash the damaged preview is set, and the steps below still run for
            // every finish code.
            if (finishCode == FileClient.FileState.INVALID_HASH) {
                Drawable drawable = sMessage.isEncrypted() ?
                        Resources.FilePreview.PREVIEW_ENCRYPTED_DAMAGED :
                        Resources.FilePreview.PREVIEW_DAMAGED;
                sMessage.setDownloadStatus(SMessage.DownloadStatus.ERROR);
                sMessage.setFilePreview(drawable);
            }

            sMessage.makeMessageType("file", account);
            sMessage.setReceivedStatus("0");
            sMessage.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADING);
            NotifyArgument.newBuilder()
                    .with("SCROLL_TO_DOWN", true)
                    .event(NotifyAdapter.class)
                    .build()
                    .notifying();
            // The loader is told to decrease for this item before the full download is queued with
            // a DownloadGUICallBack that shares the same downloader.
            fileLoaderControl.decrease(account, sMessage.getId());
            fileLoaderControl.fileLoad(FileLoader.newBuilder()
                    .callBack(new DownloadGUICallBack(sMessage, downloader))
                    .account(account)
                    .downloadStrategy(downloader)
                    .fileItem(sMessage)
                    .build());
        }
    }

    public final class DownloadGUICallBack extends GUICallBack {
        private final DownloadSupporter downloader;
        private SMessage fileItem;

        private DownloadGUICallBack(SMessage sMessage, DownloadSupporter downloader) {
            this.fileItem = sMessage;
            this.downloader = downloader;
        }

        @Override
        public void updateFileProcess(int currentChunk) {
            // Percent of chunks done, divided as doubles so it is not truncated to zero first:
            // chunk 3 of 12 gives 0.25 * 100 = 25, stored as "25".
            Integer currentState = (int) (((double) currentChunk / (double) downloader.getChunksNumber()) * 100);

            Log.d("FILEDEV",
                    "currentState: " + (currentState)
                            + "|currentChunk " + currentChunk
                            + "|fileData.getChunksNumber() " + downloader.getChunksNumber());
            fileItem.setReceivedStatus(currentState.toString());
            fileItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADING);
            HistoryDialogHandler.notifyAdapter();
        }

        @Override
        public void finish(FileClient.FileState finishCode) {
            // These two calls run for every finish code, so the loader moves on to the next file
            // whatever the outcome.
            fileLoaderControl.decrease(account, fileItem.getId());
            fileLoaderControl.nexFiles();
            if (finishCode == FileClient.FileState.INVALID_HASH) {
                Drawable drawable = fileItem.isEncrypted() ?
                        Resources.FilePreview.PREVIEW_ENCRYPTED_DAMAGED :
                        Resources.FilePreview.PREVIEW_DAMAGED;
                fileItem.setDownloadStatus(SMessage.DownloadStatus.ERROR);
                fileItem.setFilePreview(drawable);
                HistoryDialogHandler.notifyAdapter();
            }

            // Success needs both the FINISH code and a readable file; the preview decode and
            // database write run off the UI thread.
            if (finishCode == FileClient.FileState.FINISH && downloader.getFile().canRead()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        fileItem.setReceivedStatus(finishCode.getMessage());
                        fileItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADED);
                        // A real preview is decoded only for encrypted items or items still
                        // showing the default preview: a video thumbnail for videos, a 100x100
                        // bitmap otherwise.
                        if (fileItem.isEncrypted() || fileItem.hasDefaultPreview()) {
                            Drawable preView = fileItem.isVideo() ?
                                    getVideoDrawable(downloader.getDownloadFilePath()) :
                                    getBitmapDrawable(downloader.getDownloadFilePath());
                            fileItem.setFilePreview(preView);
                        }
                        fileItem.setFilepath(downloader.getDownloadFilePath());
                        File file = downloader.getFile();
                        // The downloaded file's path and name are saved, and the mime type is
                        // taken from the file itself.
                        pathDAO.savePath(file.getPath(), file.getName());
                        fileItem.setMimeType(MimeTypesUtiles.getContentType(downloader.getFile()));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Runs on the UI thread after the background work, so the list redraws
                        // with the new preview and status.
                        HistoryDialogHandler.notifyAdapter();
                    }

                }.execute();
            }
        }

        @Override
        public void errorUploading(UploadResponse error) {
            Log.d("FILEDEV", "errorUploading: " + error);
            // A failed transfer shows "ERROR" and is flagged as downloaded.
            fileItem.setReceivedStatus("ERROR");
            fileItem.setDownloaded(true);
            HistoryDialogHandler.notifyAdapter();
        }
    }

    public class DeleteDBListener {
        @Subscribe
        public void onDelete(final DeleteMessage deleteCommand) {
            Log.d(TAG, "onDelete " + deleteCommand);
            // The serial executor runs the delete requests off the posting thread, one command
            // after another.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // removeAll drops every ID stored for the key, so repeating the same command
                    // sends no further requests; each ID gets a group or a plain delete request.
                    Collection<Integer> values = account.getDataBaseIDMultimap().removeAll(deleteCommand.key);
                    for (Integer dbID : values) {
                        DeleteNewRequest request;
                        if (deleteCommand.isGroup) {
                            request = new DeleteNewGroupMessageRequest();
                        } else {
                            request = new DeleteNewRequest();
                        }
                        request.setMessageID(dbID);
                        request.execute(account.getConnections().getMessagesClient());
                    }
                }
            });
        }
    }

    /**
     * Event payload for DeleteDBListener; key must match the sender under which notify stored the
     * IDs.
     */
    public static final class DeleteMessage {
        public final String key;
        public final boolean isGroup;

        public DeleteMessage(String key, boolean isGroup) {
            this.key = key;
            this.isGroup = isGroup;
        }

        @Override
        public String toString() {
            return "DeleteMessage{" +
                    "key='" + key + '\'' +
                    ", isGroup=" + isGroup +
                    '}';
        }
    }

    /**
     * message item and whether it was already in the buffer
     */
    class NewMessage {
        public final SMessage message;
        public final boolean contains;

        public NewMessage(SMessage message, boolean contains) {
            this.message = message;
            this.contains = contains;
        }
    }

}
