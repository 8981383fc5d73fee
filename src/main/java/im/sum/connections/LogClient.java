/*
 * Opens the log-upload socket for one account, reads that account's log files and sends them as a
 * single request. The constructor builds the socket client, setServerAddress turns the host into a
 * wss address with the fixed port and path, and sendLogsToServer reads the files and hands the
 * request to this client. Once the socket is open, the listener marks the client ready and sends
 * whatever has been queued.
 */
package im.sum.connections;

import android.os.Build;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.data_types.api.log.WriteLogRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.loaders.downloaders.DownloadSupporter;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Log upload connection. Like the register connection it needs no login: it is ready as soon as
 * the socket opens, and every frame goes to RequestsExecutor.
 */
public class LogClient extends BaseClient {

    public static final String TAG = LogClient.class.getSimpleName();

    /**
     * WriteLogToFileTask writes its files here, beside the Download folder.
     */
    private static final File LOG_DIR = new File(new File(DownloadSupporter.FILE_PATH).getParentFile(), "Logs");

    protected String serverPort = "8080/Log";

    /**
     * The socket client is given the listener, the headers and this client; its read timeout is
     * 7000 ms.
     */
    public LogClient(Account account) {
        super();
        this.account = account;

        webSocketConnection = new WebSocketClient("LogClient", new LogClientListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    /**
     * A null address throws NullPointerException with the class name in the message. Otherwise the
     * stored uri is built again from the address and serverPort.
     */
    @Override
    public void setServerAddress(String serverAddress) {
        Preconditions.checkNotNull(serverAddress, getClass().getSimpleName() + " server address is NULL!");
        this.serverAddress = serverAddress;
        uri = Utils.toWssURI(serverAddress, serverPort);
    }

    /**
     * Sends this account's log files as one TroublesLogger/SendLogs request. Queued until the socket
     * is open.
     */
    public void sendLogsToServer() {
        // When there are no files, or all of them are empty, nothing is sent and no callback runs.
        String logs = readLogs();
        if (logs.isEmpty()) {
            Log.d(TAG, "sendLogsToServer: no logs for " + account.getLogin());
            return;
        }
        // The time is stamped in the device zone, not GMT.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        // A release string of exactly three characters gets ".0" added, so "8.1" becomes "8.1.0".
        // "10" and "7.1.1" stay as they are.
        String release = Build.VERSION.RELEASE.length() == 3 ? Build.VERSION.RELEASE + ".0" : Build.VERSION.RELEASE;

        WriteLogRequest request = new WriteLogRequest();
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setDevicePushUID(SUMApplication.app().getPushID());
        request.setDateTime(format.format(new Date()));
        request.setDeviceName(Utils.getDeviceName());
        request.setOSVersion("and_" + release);
        request.setSoftwareVersion(StaticData.getVersionName());
        request.setLogin(account.getLogin());
        request.setData(logs);
        // The callbacks only log the result. Nothing retries and nothing deletes the files.
        request.setCallBack(new AbstractInvoker<AbstractJMessage>() {
            @Override
            public void onSuccess(AbstractJMessage response) {
                Log.d(TAG, "logs sent");
            }

            @Override
            public void onError(AbstractJMessage response) {
                Log.d(TAG, "logs not sent: " + response);
            }
        });
        request.execute(this);
    }

    /**
     * Joins every file in LOG_DIR whose name starts with the login followed by "_and_", in the
     * order listFiles returns them. A file that fails to read is logged and left out. A missing
     * folder gives "".
     */
    private String readLogs() {
        StringBuilder logs = new StringBuilder();
        File[] files = LOG_DIR.listFiles();
        if (files == null) {
            return "";
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(account.getLogin() + "_and_")) {
                try {
                    logs.append(Files.toString(file, Charsets.UTF_8));
                } catch (Exception e) {
                    Log.e(TAG, "readLogs " + file, e);
                }
            }
        }
        return logs.toString();
    }

    class LogClientListener extends AbstractListener {

        @Override
        public void onConnect() {
            super.onConnect();
            // Ready on socket open, so queued requests are sent right away.
            isConnectedSUM = true;
            // The flag is set before the queue is sent, so requests sent from now on are not
            // queued again.
            sendMessageQueue();
            Log.d(TAG, "Connected to log server!");
        }

        @Override
        protected void handleResponse(String answer) {
            RequestsExecutor.getInstance().handleResponse(answer);
        }
    }
}
