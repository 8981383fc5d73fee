/*
 * Transfers one file over a websocket to the account's current node: setDownloadData or
 * setUploadData prepares the first request, and it must be called before the socket connects. Each
 * connect runs an ALT login through start(), and onSuccess sends that request, resuming a download
 * from the downloader's current chunk. Downloads arrive as binary frames in
 * FileClientListener.onMessage and end in finishDownloading. Uploads are driven by UploadInvoker,
 * which answers each server acknowledgement with the next chunk, then sends EndUploadRequest and
 * finally a SendFileRequest over the messages client. The downloader or uploader, messItem and the
 * isFinished and permissiveClose flags are shared by the outer class and its inner callbacks.
 */
package im.sum.connections;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.InternetUtils;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.connections.control.NetworkStateReceiver;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.fileV2.DownloadResponse;
import im.sum.data_types.api.fileV2.EndUploadRequest;
import im.sum.data_types.api.fileV2.EndUploadResponse;
import im.sum.data_types.api.fileV2.SendDataResponse;
import im.sum.data_types.api.fileV2.SendFileRequest;
import im.sum.data_types.api.fileV2.StartDownloadRequest;
import im.sum.data_types.api.fileV2.StartUploadRequest;
import im.sum.data_types.api.fileV2.UploadResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.debuger.Debugger;
import im.sum.event.EventController;
import im.sum.loaders.AbstractSupporter;
import im.sum.loaders.downloaders.DownloadSupporter;
import im.sum.loaders.uploaders.CryptoUploadSupporter;
import im.sum.loaders.uploaders.UploadSupporter;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.messages.chatcomponents.files.UploadGUICallBack;

import java.io.File;

public class FileClient extends BaseClient implements ALTLoginChain.ALtLoginListener {

    private static final String TAG = FileClient.class.getSimpleName();

    /**
     * Subscribed on EventController only while a transfer may still need reconnecting; its
     * isRegister flag keeps register and unregister from being applied twice.
     */
    private final NetworkStateListener networkStateListener;
    /**
     * Port and path that Utils.toWssURI appends to the node address.
     */
    private String serverPort = "8080/Fls";
    private GUICallBack guiCallBack;
    private DownloadSupporter downloader;
    private UploadSupporter uploader;
    /**
     * Login of the opponent current at construction; stays null when there is none, and is used as
     * the SendFileRequest receiver.
     */
    private String receiver;
    /**
     * Chat message for the transfer: a preview download fills it in updateFileItem, and an upload
     * replaces it with the GUI callback's item before sending the file message.
     */
    private SMessage messItem;
    /**
     * Stamped into every uploading response in handleResponse and used as the callback key in
     * UploadInvoker.onSynchronHandling, so chunk acknowledgements find this client's invoker.
     */
    private String UNIQUE_ID = Integer.toHexString(this.hashCode());
    private FileClient instance;
    /**
     * First request sent after each successful ALT login; onSuccess sends nothing while it is
     * null.
     */
    private AbstractJMessage startRequest;
    private FileClient client;

    /**
     * Retries left for an image whose hash fails; with 10, attempts-- > 0 holds for 10 down to 1,
     * so at most ten re-downloads.
     */
    private int attempts = 10;
    /**
     * Failed ALT logins against an unchanged node; reset on every connect.
     */
    private int altLoginAttempts = 0;
    /**
     * Set once the transfer ends or the client is closed; onDisconnect checks it with the close
     * code to decide whether to reconnect.
     */
    private boolean isFinished;

    /**
     * Only prepares the connection: the socket is built here but nothing is sent until onConnect
     * triggers the login.
     */
    public FileClient(Account account, GUICallBack guiCallBack) {
        this.account = account;
        this.instance = this;
        this.guiCallBack = guiCallBack;
        this.networkStateListener = new NetworkStateListener();

        registerNetworkListener();

        if (account.getOpponents().getCurrentOpponent() != null) {
            this.receiver = account.getOpponents().getCurrentOpponent().getLogin();
        }
        this.client = this;

        serverAddress = account.getCurrentNode();
        // Throws NullPointerException before the websocket is built if the account has no current
        // node, since the URI needs the address.
        Preconditions.checkNotNull(serverAddress, getClass().getSimpleName() + " server address is NULL!");

        initWebSocketOptions();
    }

    /**
     * Called again by start() on every login attempt; the flag keeps the listener from being
     * subscribed twice.
     */
    private void registerNetworkListener() {
        if (!networkStateListener.isRegister) {
            EventController.getInstance().register(networkStateListener);
            networkStateListener.isRegister = true;
        }
    }

    /**
     * Получитьнастройки вебсокета для подключения
     */
    private void initWebSocketOptions() {
        uri = Utils.toWssURI(serverAddress, serverPort);
        // Inherited uri and extraHeaders are used; a new FileClientListener, with its own
        // disconnect counter, is created per call.
        webSocketConnection = new WebSocketClient("FileClient", new FileClientListener(), extraHeaders, this);
    }

    /**
     * isResponse is true when called from DownloadInvoker on a server answer and false when
     * onMessage has read the last chunk. Previews end on the answer, images end on the last chunk
     * after a hash check; any other pairing of type and flag does nothing here.
     */
    private void finishDownloading(boolean isResponse) {
        Log.d(TAG, "finishDownloading: " + isResponse);
        Debugger.d(DebugArg.newBuilder().type(DebugType.FLS).additional("{\"finishDownloading\":" + downloader.toString() + "}").sources(this).build());
        if (downloader.getType() == AbstractSupporter.FileType.PREWIEV && isResponse) {
            downloader.finishDownloading();
            updateFileItem(messItem);
            isFinished = true;
            unregisterNetworkListener();
            // close() sets isFinished and permissiveClose first, so the following disconnect does
            // not reconnect.
            client.close();
            guiCallBack.finish(FileState.FINISH);
        }

        if (!isResponse && downloader.getType() == AbstractSupporter.FileType.IMAGE) {
            // Finishing and hashing run on a worker thread; onPostExecute then updates the gallery
            // and GUI on the main thread.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    downloader.finishDownloading();
                    boolean isHashValid = downloader.isHashValid();
                    Log.d(TAG, "isHashValue: " + isHashValid);

                    if (isHashValid) {
                        unregisterNetworkListener();
                        client.close();
                    } else if (attempts-- > 0) {
                        downloader.clear();
                        downloader.setCurrentChunk(0);
                        start();
                    }
                    return isHashValid;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // Broadcasts a media-scanner intent so the saved image appears in the
                        // device gallery.
                        galleryAddPic(downloader.getFilePath());
                        isFinished = true;
                        guiCallBack.finish(FileState.FINISH);
                    }
                }
            }.execute();
        }
    }

    /**
     * Copies the downloaded file's metadata into the chat message. Where a setter is called twice
     * the later value is kept: filepath ends as the download path and received status as
     * FileState.FINISH's message.
     */
    private SMessage updateFileItem(SMessage messageItem) {

        messageItem.setTag("sendfile");
        messageItem.setSender(downloader.getSender());
        messageItem.setReceiver(downloader.getReceiver());
        messageItem.setDatetime(downloader.getMessData().getDateTime());
        messageItem.makeMessageType("file", account);
        messageItem.setMessage(downloader.getFileName());
        messageItem.setReceivedStatus("0");
        messageItem.setEncrypted(downloader.isEncrypted());
        messageItem.setFilePreview(downloader.getImage());
        messageItem.setSHA512Sum(downloader.getHashValue());
        messageItem.setFilepath(downloader.getHashValue());
        messageItem.setId(downloader.getId());
        messageItem.setReceivedStatus(FileState.FINISH.getMessage());
        messageItem.setmData(downloader.getMessData());
        messageItem.setFilepath(downloader.getDownloadFilePath());
        return messageItem;
    }

    private void unregisterNetworkListener() {
        if (networkStateListener.isRegister) {
            EventController.getInstance().unregister(networkStateListener);
            networkStateListener.isRegister = false;
        }
    }

    /**
     * Does nothing beyond re-registering the listener when the account is empty; the chain reports
     * back through onSuccess or onFail because this client is its listener.
     */
    private void start() {
        registerNetworkListener();
        if (!account.isEmpty()) {
            // A new session key is requested only when the account's connections say one is
            // needed.
            ALTLoginChain.Mode mode = account.getConnections().isNeedNewSessionKey() ? ALTLoginChain.Mode.NEW_SESSION_KEY : ALTLoginChain.Mode.EXIST_SESSION_KEY;
            ALTLoginChain.newALTLoginChain().account(account).client(this).clientName("FileClient").mode(mode).listener(this).build().execute();
        }
    }

    private void galleryAddPic(String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        SUMApplication.app().sendBroadcast(mediaScanIntent);
    }

    /**
     * START_PART starts at 0 but is overwritten in onSuccess with the current chunk, so a download
     * cut off mid-way resumes instead of restarting.
     */
    public void setDownloadData(DownloadSupporter downloader) {

        this.downloader = downloader;
        this.startRequest = new StartDownloadRequest();

        // Previews add the preview sub-action; other file types send the plain download request.
        if (downloader.getType() == AbstractSupporter.FileType.PREWIEV) {
            startRequest.setParameters(StartDownloadRequest.Struct.SUBACTION, "StartDownloadPreviewProxy");
        }
        startRequest.setParameters(StartDownloadRequest.Struct.CONTACT, downloader.getSender());
        startRequest.setParameters(StartDownloadRequest.Struct.SHA, downloader.getHashValue());
        startRequest.setParameters(StartDownloadRequest.Struct.START_PART, String.valueOf(0));
        startRequest.setCallBack(new DownloadInvoker());
        startRequest.setParameters(StartDownloadRequest.Struct.DESTINATION, downloader.getFileDestination());
    }

    public void setMessItem(SMessage messItem) {
        this.messItem = messItem;
    }

    /**
     * Does nothing, so serverAddress cannot be changed through this method, including the call in
     * onDisconnect.
     */
    @Deprecated
    @Override
    public void setServerAddress(String serverAddress) {
    }

    /**
     * Does nothing while no websocket exists; setting permissiveClose before closing tells
     * onDisconnect the close was requested.
     */
    @Override
    public void close() {
        if (webSocketConnection != null) {
            isFinished = true;
            permissiveClose = true;
            webSocketConnection.closeHandlerThread();
            webSocketConnection.close();
        }
    }

    public void setUploadData(UploadSupporter fileData) {

        this.uploader = fileData;
        this.startRequest = new StartUploadRequest();

        // The server answer to the upload start may take up to 30 seconds.
        startRequest.setWaitingTime(30 * 1000);
        startRequest.setParameters(StartUploadRequest.Struct.SHA, fileData.getHashValue());
        startRequest.setCallBack(new UploadInvoker(fileData));
    }

    /**
     * Only ALTLOGIN_ERROR and GETKEY_ERROR are acted on. On the same node failures are only
     * counted: with altLoginAttempts at 0 through 4 it rises to 5, and the sixth and later
     * failures post a toast. If the account's node has changed, the client reconnects to the new
     * node.
     */
    @Override
    public void onFail(ALTLoginChain.Reason reason) {
        Log.d(TAG, "onFail: " + reason);

        if (reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR) {
            Log.d(TAG, "reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR");
            if (serverAddress != null && serverAddress.contentEquals(account.getCurrentNode())) {
                Log.d(TAG, "serverAddress!=null && equals to account.getCurrentNode()");
                if (altLoginAttempts < 5) {
                    altLoginAttempts++;
                    Log.d(TAG, "altLoginAttempts: " + altLoginAttempts);
                } else {
                    // The Handler posts to the main looper so the toast shows on the main thread
                    // whatever thread reports the failure.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            SToast.showFast("FileClient ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR altLoginAttempts > 10");
                        }
                    });
                }
            } else {
                Log.d(TAG, "else onFail serverAddress" + serverAddress + " reason: " + reason);
                reconnectToAddress(account.getCurrentNode());
            }
        } else {
            Log.d(TAG, "else onFail reason: " + reason);
        }
    }

    /**
     * Runs after each successful login, including after reconnects. Download streams are cleared
     * and START_PART set to the current chunk, so if the downloader stands at chunk 7 the request
     * asks for part 7.
     */
    @Override
    public void onSuccess(ALTLoginResponse response) {
        if (startRequest != null) {
            if (this.downloader != null) {
                this.downloader.clearStreams();
            }
            if (this.downloader != null) {
                int start = this.downloader.getCurrentChunk();
                startRequest.setParameters(StartDownloadRequest.Struct.START_PART, String.valueOf(start));
            }
            startRequest.execute(client);
            guiCallBack.start();
            Log.d(TAG, "startRequest after" + startRequest);
        }
        if (downloader != null) {
            Debugger.d(DebugArg.newBuilder().response(response).request(startRequest).additional(downloader.toString()).build());
        }
    }

    /**
     * Progress is reported only for images; any exception from starting the task is logged and
     * dropped.
     */
    public void update() {

        if (downloader.getType() == AbstractSupporter.FileType.IMAGE) {
            try {
                new DownloaderUpdater().execute();
            } catch (Exception e) {
                Log.d("FILEDEV", "update error: " + e);
            }
        }
    }

    /**
     * Needs messItem and uploader set; encrypted uploads carry both public keys in SendData, plain
     * ones only the SHA.
     */
    protected AbstractJMessage createFinishRequest(FileState finishState) {
        SendFileRequest request = new SendFileRequest();
        request.setHidden(messItem.isHidden());
        request.setReceiver(this.receiver);
        String fileName = uploader.getFileName();
        request.setFileName(fileName);

        if (uploader.isEncrypted()) {
            establishCryptoParameters(request);
        } else {
            establishNormalParameters(request);
        }

        return request;
    }

    private void establishCryptoParameters(SendFileRequest request) {
        // The cast requires an encrypted uploader to be a CryptoUploadSupporter, otherwise a
        // ClassCastException is thrown.
        CryptoUploadSupporter crypUploader = (CryptoUploadSupporter) uploader;

        SendData data = new SendData();
        data.setType("file");
        data.setEncrypted(true);
        data.setFileName(uploader.getFileName());
        // Both the opponent's key and the sender's own key are paired with the file hash, so
        // either side can open the file.
        data.setOpponent(crypUploader.getFormattedOpponentKey().getJSONObject(), uploader.getHashValue());
        data.setMy(crypUploader.getFormattedMyKey().getJSONObject(), uploader.getHashValue());

        request.setData(data);
    }

    private void establishNormalParameters(SendFileRequest request) {
        request.setSHA(uploader.getHashValue());
    }

    /**
     * All four constants carry the message "100". DbID is mutable on single enum instances, so an
     * id set by one transfer stays on that constant for every later reader until set again.
     */
    public enum FileState {

        ALREADY_EXIST("100"), FINISH("100"), UPLOAD_ALL("100"), INVALID_HASH("100");

        private String DbID;
        private String message;

        FileState(String mess) {
            this.message = mess;
        }

        public String getDbID() {
            return DbID;
        }

        public void setDbID(String dbID) {
            this.DbID = dbID;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("super", super.toString())
                    .add("DbID", DbID)
                    .add("message", message)
                    .toString();
        }
    }

    /**
     * Guava event-bus subscriber; when connectivity returns it calls the inherited reconnect().
     */
    final class NetworkStateListener {

        private boolean isRegister;

        @Subscribe
        public void onEvent(NetworkStateReceiver.NetworkStateEvent event) {
            Log.d(NetworkStateListener.class.getSimpleName(), hashCode() + " event " + event.isInternetAvailable + " " + event);
            if (event.isInternetAvailable) {
                FileClient.this.reconnect();
            }
        }
    }

    /*
     ! Прием файлов
    */
    class FileClientListener extends AbstractListener {

        /**
         * Counts disconnects for this listener; disconnectCount++ > 50 is first true on the 52nd
         * disconnect, which marks the client finished and stops reconnecting.
         */
        private int disconnectCount;

        public FileClientListener() {
            super();
            isConnectedSUM = true;
        }

        @Override
        public void onConnect() {

            Log.d(TAG, "onOpen: " + String.valueOf(downloader));
            Log.d(TAG, "onOpen: uri:" + uri + "  auth:" + account.getConnections().getAuthClient().serverAddress);
            Log.d(TAG, "onOpen: " + serverAddress.equalsIgnoreCase(account.getConnections().getAuthClient().serverAddress));

            Log.d(TAG, "Start Process. Send AltLogin");
            isConnectedSUM = true;
            altLoginAttempts = 0;
            start();
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception reason) {
            Log.d(TAG, "code: " + code + " " + code + " reason: " + reason + " disconnectCount: " + disconnectCount);
            if (disconnectCount++ > 50) {
                isFinished = true;
                permissiveClose = true;
            } else if (!isFinished || code != WebSocketClient.CloseCode.NORMAL) {
                Log.d(TAG, "onDisconnect: code - " + code + ", reason - " + reason);
                isConnectedSUM = false;
                if (InternetUtils.isInternetAvailable(SUMApplication.app()) && !permissiveClose) {
                    setServerAddress(account.getCurrentNode());
                    webSocketConnection.reconnect();
                }
                permissiveClose = false;
            }
        }

        @Override
        protected void handleResponse(String answer) {

            try {
                Log.d(TAG, answer);
                UploadResponse uploadResponse = new UploadResponse(answer);
                DownloadResponse downloadResponse = new DownloadResponse(answer);

                if (uploadResponse.isUploading()) {
                    uploadResponse.setParameters(UploadResponse.Struct.ID, UNIQUE_ID);
                    answer = uploadResponse.toString();
                }

                answer = downloadResponse.isDownload() ? downloadResponse.toString() : answer;
                RequestsExecutor.getInstance().handleResponse(answer);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onMessage(byte[] fileChunk) {
            Log.d(TAG, "Something receive");
            Log.d(TAG, hashCode() + " onFileReceive" + fileChunk.length);
            if (downloader.getCurrentChunk() < downloader.getChunksNumber()) {
                downloader.readChunck(fileChunk);
                update();
            }
            if (downloader.isLast()) {
                finishDownloading(false);
            }
        }
    }

    /**
     * Обновить preressDialog
     */
    final class DownloaderUpdater extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return downloader.getCurrentChunk();
        }

        @Override
        protected void onPostExecute(Integer result) {
            guiCallBack.updateFileProcess(result);
        }
    }

    /**
     * Список функций, которые будут исполнены после ответа от сервера на попытку загрузить файл
     */
    private final class DownloadInvoker extends AbstractInvoker<DownloadResponse> {

        private boolean isFinish;

        @Override
        public void onSuccess(DownloadResponse response) {

            Log.d(TAG, "onSuccess: " + response);

            if (isFinish) {
                // An empty hash means the file isn't ready, so the login and start request are
                // repeated.
                if (downloader.isEmptyHash()) {
                    start();
                    return;
                }

                finishDownloading(true);
            }

            isFinish = true;
            Debugger.d(DebugArg.newBuilder().type(DebugType.FLS).response(response).sources(this).build());
        }

        @Override
        public void onError(DownloadResponse response) {
            // Errors other than connection errors end the transfer; connection errors start a new
            // login.
            if (!response.isConnectionError()) {
                unregisterNetworkListener();
                close();
            } else {
                start();
            }
        }

        @Override
        public void onSynchronHandling(DownloadResponse response) {

            Log.d("DFProblem", "onSynchronHandling: " + response);
            Log.d("DFProblem", "isPolicy: " + response.isPolicy());

            // Policy answers re-register startRequest under the answer's ID, so the next answer
            // with that ID reaches this invoker.
            if (response.isPolicy()) {
                response.setCallBack(startRequest.getCallBack());
                RequestsExecutor.getInstance().addCallBack(response.getID(), startRequest);
            }
        }
    }

    /**
     * Список функций, которые будут исполнены после ответа от сервера на попытку upload файла
     */
    private final class UploadInvoker extends AbstractInvoker<UploadResponse> {

        private final UploadSupporter uploader;
        /**
         * Throttles progress: the even counts 0, 2, 4 update the GUI, so the 1st, 3rd and 5th
         * acknowledgements do.
         */
        private int uploaderCount = 0;
        /**
         * Makes sure the file message is sent once; later calls only close the client.
         */
        private boolean isFileFinish;

        private UploadInvoker(UploadSupporter fileData) {
            this.uploader = fileData;
        }

        @Override
        public void onBackground(UploadResponse response) {

            if (response.isSuccess()) {

                int currentChunk = response.getChunkNumber();

                if (currentChunk == -1 && response.isStartUpload()) {
                    sendFileMessage(FileState.ALREADY_EXIST);
                } else if (currentChunk != -1 && !(uploader.isEOF())) {

                    if (response.isStartUpload()) {
                        uploader.setCurrentChunk(currentChunk);
                    }
                    Log.d(TAG, "currentChunck - " + currentChunk);
                    Log.d(TAG, "!fileData.isEOF() - " + !(uploader.isEOF()));
                    byte[] chunk = uploader.nextChunck();

                    if (chunk != null)
                        Log.d(TAG, "chunk.length - " + chunk.length);
                    else
                        Log.d(TAG, "chunk == null " + currentChunk + " " + uploader.getCompressedImage().length);
                    send(chunk);

                } else {

                    Log.d(TAG, "getChunksNumber - " + uploader.getChunksNumber());
                    Log.d(TAG, "getCurrentChunk - " + uploader.getCurrentChunk());
                    Log.d(TAG, "fileData.getFile().length - " + uploader.getCompressedImage().length);

                    confirmComplete();
                }
            }
        }

        private void sendFileMessage(final FileState finishState) {

            if (!isFileFinish) {

                if (guiCallBack instanceof UploadGUICallBack) {
                    // Takes the GUI's own message so the DB id and status set below land on the
                    // item shown.
                    messItem = ((UploadGUICallBack) guiCallBack).getMessItem();
                }
                AbstractJMessage request = createFinishRequest(finishState);
                // Timeouts re-register the request to wait again; a synchronous success writes the
                // DB id into the GUI's message, and onSuccess finishes the GUI with FINISH and
                // that id, then closes this client.
                request.setCallBack(new AbstractInvoker<SendDataResponse>() {
                    @Override
                    public void onResponseTimeOut(AbstractJMessage request) {
                        RequestsExecutor.getInstance().addCallBack(request.getID(), request);
                        Log.d(TAG, "onResponseTimeOut");
                    }

                    @Override
                    public void onSynchronHandling(SendDataResponse response) {
                        if (response.isSuccess() && guiCallBack instanceof UploadGUICallBack) {
                            UploadGUICallBack callBack = (UploadGUICallBack) guiCallBack;
                            String dbId = response.getParameter(SendDataResponse.Struct.DB_ID);
                            callBack.getMessItem().setId(dbId);
                        }
                    }

                    @Override
                    public void onSuccess(SendDataResponse response) {
                        String dbId = response.getParameter(SendDataResponse.Struct.DB_ID);
                        FileState state = FileState.FINISH;
                        state.setDbID(dbId);

                        isFinished = true;
                        guiCallBack.finish(state);
                        instance.close();

                        messItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADED);
                    }
                });

                // For a file already on the server the GUI is finished at once on the main thread,
                // without waiting for the file message answer.
                if (finishState == FileState.ALREADY_EXIST) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            isFinished = true;
                            guiCallBack.finish(finishState);
                        }
                    });
                }

                // The file message goes over the messages client, not this file socket.
                request.execute(account.getConnections().getMessagesClient());

                messItem.setRequest(request);
                isFileFinish = true;

            } else {
                instance.close();
            }
        }

        @Override
        public void onError(UploadResponse response) {
            guiCallBack.errorUploading(response);
        }

        /**
         * The network listener is dropped first, so a connectivity change no longer reconnects
         * this socket while the upload is closed off.
         */
        private void confirmComplete() {
            unregisterNetworkListener();
            EndUploadRequest finishUpload = new EndUploadRequest();
            finishUpload.setCallBack(new FinishUploadInvoker());
            finishUpload.execute(instance);
        }

        @Override
        public void onSuccess(UploadResponse response) {
            int currentChunk = uploader.getCurrentChunk();
            if (uploaderCount++ % 2 == 0 && currentChunk != -1) {
                guiCallBack.updateFileProcess(currentChunk);
            }
        }

        @Override
        public void onResponseTimeOut(AbstractJMessage request) {
            Log.d(TAG, "onResponseTimeOut [UploadInvoker] :" + request);
        }

        /**
         * Registers the answer itself under UNIQUE_ID with the start callback and a 30-second
         * wait, so later chunk acknowledgements, stamped with UNIQUE_ID in handleResponse, keep
         * reaching this invoker.
         */
        @Override
        public void onSynchronHandling(final UploadResponse response) {
            Log.d(TAG, "onSynchronHandling: " + response.toString());
            if (response.isSuccess()) {
                Log.d(TAG, "sha: " + response.getSHA());
                Log.d(TAG, "isUploading: " + response.isUploading());
                response.setCallBack(startRequest.getCallBack());
                response.setWaitingTime(30 * 1000);
                response.update();

                RequestsExecutor.getInstance().addCallBack(UNIQUE_ID, response);
            }
        }

        /**
         * Errors become an UploadResponse for the GUI; timeouts re-register the request and
         * reconnect the messages client so the answer can still arrive.
         */
        private final class FinishUploadInvoker extends AbstractInvoker<EndUploadResponse> {
            @Override
            public void onError(EndUploadResponse response) {
                guiCallBack.errorUploading(new UploadResponse(response.toString()));
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                Log.d(TAG, "onResponseTimeOut [FinishUploadInvoker] :" + request);
                RequestsExecutor.getInstance().addCallBack(request.getID(), request);
                account.getConnections().getMessagesClient().reconnect();
            }

            @Override
            public void onSuccess(EndUploadResponse response) {
                // Only after the server confirms the end of the upload is the chat message
                // announcing the file sent.
                sendFileMessage(FileState.UPLOAD_ALL);
            }

            @Override
            public void onSynchronHandling(EndUploadResponse response) {
                Log.d(TAG, response.toString());
            }
        }
    }
}
