/*
 * Wires an account, a download helper, a message item and a GUI callback into a FileClient when
 * the loader is constructed. start() then posts the client's connect() to the Android main looper.
 * Loaders are only made through Builder, whose fields are copied once in the private constructor,
 * so changing the builder afterwards does not affect a loader that is already built.
 */
package im.sum.loaders;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import im.sum.connections.FileClient;
import im.sum.data_types.SMessage;
import im.sum.loaders.downloaders.DownloadSupporter;
import im.sum.loaders.uploaders.UploadSupporter;
import im.sum.store.Account;
import im.sum.viewer.guiprocessing.GUICallBack;

public class FileLoader {

    private Account account;

    private DownloadSupporter downloadStrategy;

    private SMessage fileItem;

    private GUICallBack callBack;

    private FileClient fileClient;

    private FileLoader(Builder builder) {
        this.account = builder.account;
        this.downloadStrategy = builder.downloadStrategy;
        this.fileItem = builder.fileItem;
        this.callBack = builder.callBack;
        // The client is created and configured here, so each built loader owns exactly one
        // FileClient and start() needs no further setup after build().
        fileClient = new FileClient(account, callBack);
        fileClient.setDownloadData(downloadStrategy);
        fileClient.setMessItem(fileItem);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SMessage getFileItem() {
        return fileItem;
    }

    public Account getAccount() {
        return account;
    }

    public void start() {
        Preconditions.checkNotNull(fileClient);
        // connect() runs later on the main thread, not inside start(), so start() returns at once.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fileClient.connect();
            }
        });
    }

    public static final class Builder {
        private Account account;

        private UploadSupporter uploadStrategy;
        private DownloadSupporter downloadStrategy;

        private SMessage fileItem;

        private GUICallBack callBack;

        private Builder() {
        }

        public Builder account(Account account) {
            this.account = account;
            return this;
        }

        public Builder downloadStrategy(DownloadSupporter downloadStrategy) {
            // Rejects a download helper when an upload helper is already held, so a loader has
            // only one direction.
            Preconditions.checkArgument(uploadStrategy == null, "Can be only one strategy!");
            this.downloadStrategy = downloadStrategy;
            return this;
        }

        public Builder fileItem(SMessage fileItem) {
            this.fileItem = fileItem;
            return this;
        }

        public Builder callBack(GUICallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        /**
         * Each call creates a new loader with its own FileClient, so building twice from one
         * builder gives two independent clients.
         */
        public FileLoader build() {
            return new FileLoader(this);
        }
    }
}
