/*
 * Sends a file the user picked in a chat. It first builds a pending message and shows it, then
 * uploads through a FileClient along one of four paths chosen by the upload code from AppState.
 * setAccount must run before uploadImage, because it supplies the account, the application and the
 * video compressor. setReceiver must also run before any plain encrypted send, because that path
 * needs the contact. Videos are passed through VideoCompressor first when one exists, and
 * CompressResultHandler resumes the normal path with either the compressed output or the original
 * file. The group paths override FileClient's finish request so that the upload closes with a
 * group send addressed to the current room.
 */
package im.sum.viewer.filesutiles;

import android.os.AsyncTask;

import com.google.common.base.Preconditions;

import im.sum.chat.MainActivity;
import im.sum.connections.FileClient;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.fileV2.SendDataResponse;
import im.sum.data_types.api.groups.request.SendDataGroups;
import im.sum.data_types.api.groups.request.SendDataGroupsRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.loaders.AbstractSupporter;
import im.sum.loaders.uploaders.CryptoUploadSupporter;
import im.sum.loaders.uploaders.UploadSupporter;
import im.sum.static_data.AppState;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.store.db.PathDAO;
import im.sum.store.db.PathDAOFactory;
import im.sum.utils.Log;
import im.sum.viewer.grouputiles.GroupEncryptionProcess;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.chatcomponents.files.CommandResult;
import im.sum.viewer.messages.chatcomponents.files.CompressCommand;
import im.sum.viewer.messages.chatcomponents.files.UploadGUICallBack;
import im.sum.viewer.messages.chatcomponents.files.VideoCompressor;

import java.io.File;

public class FileUploadingProcess {

    private final static String TAG = FileUploadingProcess.class.getSimpleName();
    private Account account;
    private SUMApplication app;
    private ChatMessagesActivity context;
    private Opponents.Opponent opponent;
    private Contact contact;
    private boolean hidden;
    /**
     * This stays null if construction failed in setAccount; videos then take the plain upload
     * branch without compression.
     */
    private VideoCompressor videoCompressor;

    public FileUploadingProcess(ChatMessagesActivity context) {
        this.context = context;
    }

    /**
     * Besides storing the account, this captures the application and tries to build the
     * compressor. A failure there is only logged, so the object remains usable without video
     * compression.
     */
    public void setAccount(Account account) {
        this.account = account;
        opponent = Opponents.getOpponent();
        app = SUMApplication.app();
        try {
            videoCompressor = new VideoCompressor(app);
        } catch (Exception e) {
            Log.d(TAG, "video compressor is not initialized: " + e);
        }
    }

    /**
     * The upload code is read once here and carried through compression, so the same path is used
     * even when sending resumes later from a compressor callback.
     */
    public void uploadImage(final String file_path, int requestCode) throws FileUploadException, FileTooLarge {

        AppState.SendCode code = AppState.getUploadCode();

        String mt = MimeTypesUtiles.guessContentTypeFromName(file_path);
        Log.d("MimeType", mt);

        Preconditions.checkNotNull(account);
        final File file = new File(Preconditions.checkNotNull(file_path));
        // The file's absolute path is recorded under its name before the message is built.
        saveUploadFilePath(file);
        SMessage messItem = FilesUtiles.viewFileItem(file, account, context, requestCode);

        // Video branch: the message is shown at once as downloading, but no upload starts here.
        // CompressResultHandler starts it after compression succeeds or fails.
        if (mt.contains("video") && videoCompressor != null) {
            messItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADING);
            messItem.setHidden(isHidden());
            notifyChats(messItem);
            SMessage finalMessItem = messItem;
            CompressCommand command = CompressCommand.newCompressCommand().input(file_path)
                    .commandResult(new CompressResultHandler(finalMessItem, code)).build();
            videoCompressor.compress(command);
        }
        else {
            messItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADING);
            messItem.setHidden(isHidden());
            messItem.setReaded(true);
            notifyChats(messItem);
            processFile(code, file, messItem);
        }
    }

    private void saveUploadFilePath(File file) {
        PathDAO pathDAO = PathDAOFactory.create(context);
        pathDAO.savePath(file.getAbsolutePath(), file.getName());
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The encrypted flag set by FilesUtiles.viewFileItem from the upload code decides which buffer
     * receives the message. The chat view is then refreshed so the new item appears.
     */
    private void notifyChats(SMessage messItem) {
        if (messItem.isEncrypted()) account.getAllMessagesCryptoBuffer().addSended(messItem);
        else account.getAllMessagesBuffer().addSended(messItem);
        context.getChatUpdater().updateMessages();
    }

    /**
     * Dispatches on the upload code. Any other code, such as P2P_ENCRYPTION, starts no upload from
     * here.
     */
    private void processFile(AppState.SendCode code, File file, SMessage messItem) {
        if (code == AppState.SendCode.SIMPLE) {
            processSimple(file, messItem);
        } else
        if (code == AppState.SendCode.SIMPLE_ENCRYPTION) {
            processSimpleEncryption(file, messItem);
        } else
        if (code == AppState.SendCode.GROUP) {
            processGroup(file, messItem);
        } else
        if (code == AppState.SendCode.GROUP_ENCRYPTION) {
            processGroupEncryption(file, messItem);
        }
    }

    /**
     * Connects on the calling thread, which may be a compressor callback thread when a video has
     * been compressed.
     */
    private void processSimple(File file, SMessage messItem) {
        UploadSupporter uploader = createFileUploader(file, messItem);
        FileClient fileClient = createFileClient(uploader, messItem);
        fileClient.connect();
    }

    /**
     * The setup runs in an AsyncTask. Both public keys are set on the uploader before connect.
     * contact is null unless setReceiver ran for a non-group dialog, and in that case the check
     * throws inside doInBackground.
     */
    private void processSimpleEncryption(final File file, final SMessage messItem) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Preconditions.checkNotNull(account, "Account is NULL");
                Preconditions.checkNotNull(contact, "Contact is NULL");
                Preconditions.checkNotNull(file, "File is NULL");
                CryptoUploadSupporter cryptUploader = createCryptoUploader(file, messItem);
                cryptUploader.setMyPubKey(account.getCryptParams().getPublicJSONKey());
                cryptUploader.setOpponentPubKey(contact.getPublickey());
                FileClient fileClient = createFileClient(cryptUploader, messItem);
                fileClient.connect();
                return null;
            }
        }.execute();
    }

    /**
     * Uses a FileClient subclass so that the closing request becomes a SendDataGroupsRequest. It
     * lists the group's members with the uploader's hash value and uses the current contacts login
     * as room ID. The request is also stored on the message.
     */
    private void processGroup(final File file, final SMessage messItem) {

        UploadSupporter uploader = createFileUploader(file, messItem);
        UploadGUICallBack callBack = new UploadGUICallBack(context, uploader, messItem);

        final FileClient fileClient = new FileClient(account, callBack) {
            @Override
            protected AbstractJMessage createFinishRequest(FileState finishState) {
                SendDataGroupsRequest request = new SendDataGroupsRequest() {
                    @Override
                    public AbstractJMessage parseResponse(String responseMessage) {
                        return new SendDataResponse(responseMessage);
                    }
                };
                request.setType("file");
                request.setTimestamp(System.currentTimeMillis());
                request.setFileName(uploader.getFileName());
                request.setRoomId(MainActivity.getContactsLogin());
                GroupData group = account.getGroup(MainActivity.getContactsLogin());
                SendDataGroups sendDataGroups = new SendDataGroups(group.getMembers(), uploader.getHashValue());
                request.setData(sendDataGroups);
                messItem.setRequest(request);
                return request;
            }
        };
        fileClient.setServerAddress(app.getServerAddress());
        fileClient.setUploadData(uploader);
        fileClient.connect();
    }

    /**
     * No upload starts until GroupEncryptionProcess calls finishEncryption. Only then is a
     * FileClient built, whose finish request copies the prepared group request and adds the type,
     * file name and room ID.
     */
    private void processGroupEncryption(File file, final SMessage messItem) {

        final CryptoUploadSupporter cryptUploader = createCryptoUploader(file, messItem);
        final UploadGUICallBack callBack = new UploadGUICallBack(context, cryptUploader, messItem);

        final GroupData group = account.getGroup(MainActivity.getContactsLogin());

        GroupEncryptionProcess encryptor = new GroupEncryptionProcess(account, group) {
            @Override
            protected void finishEncryption(final SendDataGroupsRequest groupRequest) {
                final FileClient fileClient = new FileClient(FileUploadingProcess.this.account, callBack) {
                    @Override
                    protected AbstractJMessage createFinishRequest(FileState finishState) {
                        SendDataGroupsRequest cryptoRequest = new SendDataGroupsRequest(groupRequest) {
                            @Override
                            public AbstractJMessage parseResponse(String responseMessage) {
                                return new SendDataResponse(responseMessage);
                            }
                        };
                        cryptoRequest.setType("file");
                        cryptoRequest.setTimestamp(System.currentTimeMillis());
                        cryptoRequest.setFileName(cryptUploader.getFileName());
                        cryptoRequest.setRoomId(MainActivity.getContactsLogin());
                        messItem.setRequest(cryptoRequest);
                        return cryptoRequest;
                    }
                };
                fileClient.setServerAddress(FileUploadingProcess.this.app.getServerAddress());
                fileClient.setUploadData(cryptUploader);
                fileClient.connect();
            }
        };
        encryptor.process(cryptUploader);
    }

    /**
     * Every non-video file is typed IMAGE and given JPEG bytes from FilesUtiles.getImage, which is
     * scaled to 1280 by 1280; videos are sent from the path alone.
     */
    private UploadSupporter createFileUploader(File file, SMessage image) {
        UploadSupporter uploader = new UploadSupporter(file.getPath());
        if (!image.isVideo()) {
            uploader.setType(AbstractSupporter.FileType.IMAGE);
            uploader.setCompressedImage(FilesUtiles.getImage(file.getPath(), context));
        }
        return uploader;
    }

    /**
     * Builds the client without connecting it; each caller must call connect itself.
     */
    private FileClient createFileClient(UploadSupporter uploader, SMessage messItem) {
        UploadGUICallBack callBack = new UploadGUICallBack(context, uploader, messItem);
        final FileClient fileClient = new FileClient(account, callBack);
        fileClient.setServerAddress(app.getServerAddress());
        fileClient.setUploadData(uploader);
        return fileClient;
    }

    private CryptoUploadSupporter createCryptoUploader(File file, SMessage image) {
        CryptoUploadSupporter uploader = new CryptoUploadSupporter(file.getPath());
        if (!image.isVideo()) {
            uploader.setType(AbstractSupporter.FileType.IMAGE);
            uploader.setCompressedImage(FilesUtiles.getImage(file.getPath(), context));
        }
        return uploader;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Holds the pending message and the upload code, so that compression callbacks can continue
     * the same upload.
     */
    private class CompressResultHandler implements CommandResult {
        private final SMessage finalMessItem;
        private final AppState.SendCode code;

        public CompressResultHandler(SMessage finalMessItem, AppState.SendCode code) {
            this.finalMessItem = finalMessItem;
            this.code = code;
        }

        @Override
        public void onFailure(CompressCommand compressCommand, Exception e) {
            // On failure the original file is uploaded uncompressed.
            Log.e(TAG, "onFailure " + compressCommand, e);
            // The source file is taken from the command's input field, so the upload still
            // proceeds with the original path.
            processFile(code, new File(compressCommand.input), finalMessItem);
        }

        @Override
        public void onSuccess(CompressCommand compressCommand, String s) {
            Log.d(TAG, "onSuccess " + finalMessItem + " " + s);
            finalMessItem.setReceivedStatus("Compressed");
            // The message's file path is switched to the compressed output before the upload, so
            // the chat item points at the file that was sent.
            finalMessItem.setFilepath(compressCommand.output);
            updateAdapter();
            File file = new File(compressCommand.output);
            processFile(code, file, finalMessItem);
        }

        @Override
        public void onStart() {
            Log.d(TAG, "onStart " + finalMessItem + " " + code);
            finalMessItem.setReceivedStatus("Compressing...");
            updateAdapter();
        }
    }

    /**
     * The adapter refresh is posted to the UI thread because compression callbacks call this
     * method and the adapter must be changed there.
     */
    private void updateAdapter() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * For group dialogs the contact is left as it was, since the group paths take recipients from
     * the group data instead.
     */
    public void setReceiver(String opponentLogin, boolean isGroupDialog) {
        if (!isGroupDialog) contact = account.getContact(opponentLogin);
    }
}
