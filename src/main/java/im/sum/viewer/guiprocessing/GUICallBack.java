/*
 * Base listener whose hooks for start, finish, progress, file chunks and upload errors are all
 * empty defaults, so subclasses override only what they use. The FileState finish overload logs
 * the state by default.
 */
package im.sum.viewer.guiprocessing;

import im.sum.connections.FileClient;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.fileV2.UploadResponse;
import im.sum.utils.Log;

public abstract class GUICallBack {
    public void start() {
    }

    public void finish() {
    }

    public void updateChanges(SMessage mess, int status) {
    }

    public void updateFileProcess(int currentChunk) {
    }

    public void finish(FileClient.FileState mess) {
        Log.d(getClass().getSimpleName(), "FileState:" + mess);
    }

    public void errorUploading(UploadResponse errorResponse) {
    }
}
