/*
 * Shows the progress and outcome of one file download on its chat message item. Progress calls
 * store a percentage on the SMessage, and a hash failure marks the item as damaged on the UI
 * thread. A finished, readable download builds a preview and records the file path and MIME type
 * in the background, then updates the item and the list on the UI thread. Each update ends by
 * notifying the activity's adapter with transcript auto-scrolling turned off.
 */
package im.sum.viewer.messages.chatcomponents.files;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ListView;

import im.sum.configuration.Resources;
import im.sum.connections.FileClient;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.fileV2.UploadResponse;
import im.sum.loaders.downloaders.DownloadSupporter;
import im.sum.utils.Log;
import im.sum.viewer.filesutiles.FilesUtiles;
import im.sum.viewer.filesutiles.MimeTypesUtiles;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.messages.ChatMessagesActivity;

import java.io.File;

public final class DownloadGUICallBack extends  GUICallBack {

    private ChatMessagesActivity chatMessagesActivity;
    private SMessage fileItem;
    private final DownloadSupporter downloader;

    public DownloadGUICallBack(ChatMessagesActivity chatMessagesActivity, SMessage fileItem, DownloadSupporter downloader) {
        this.chatMessagesActivity = chatMessagesActivity;
        this.fileItem = fileItem;
        this.downloader = downloader;
    }

    @Override
    public void updateFileProcess(int currentChunk) {

        // Example: chunk 3 of 8 gives 37.5, which is cut to 37. With zero chunks the double
        // division gives Infinity (or NaN at chunk 0), and the cast turns that into
        // Integer.MAX_VALUE (or 0).
        Integer currentState =(int) ((double)currentChunk / (double)downloader.getChunksNumber() *100);
        Log.d("FILEDEV", "currentState: " + currentState + "|currentChunk " + currentChunk + "|fileData.getChunksNumber() " + downloader.getChunksNumber());
        fileItem.setReceivedStatus(currentState.toString());
        fileItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADING);
        // Disabled transcript mode keeps the ListView from jumping to the bottom when the adapter
        // reports the change.
        chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        chatMessagesActivity.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void finish(FileClient.FileState finishCode) {
        Log.d("GUICallBack", "fileSate:" + finishCode);
        if(finishCode == FileClient.FileState.INVALID_HASH) {

            // The item and the adapter are changed inside runOnUiThread, so in this branch they
            // are touched only on the UI thread.
            chatMessagesActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Encrypted items get their own damaged preview.
                    Drawable drawable =  fileItem.isEncrypted()?
                            Resources.FilePreview.PREVIEW_ENCRYPTED_DAMAGED:
                            Resources.FilePreview.PREVIEW_DAMAGED;

                    fileItem.setDownloadStatus(SMessage.DownloadStatus.ERROR);
                    fileItem.setFilePreview(drawable);
                    chatMessagesActivity.adapter.notifyDataSetChanged();

                }
            });
            //change on broken file
        }
        // Any other finish code, or a finished file that cannot be read, leaves the item
        // unchanged.
        if(finishCode == FileClient.FileState.FINISH   && downloader.getFile().canRead()) {
            new AsyncTask<Void, Void, Void>() {

                private Drawable preView;
                private boolean previewBuilt;
                private String mimeType;

                @Override
                protected Void doInBackground(Void... params) {
                    // A preview is built only for encrypted items or items still showing a default
                    // preview. previewBuilt tells onPostExecute whether preView was attempted.
                    if (fileItem.isEncrypted() || fileItem.hasDefaultPreview()) {
                        previewBuilt = true;
                        if (fileItem.isVideo()) {
                            // Video previews come from a MICRO_KIND frame thumbnail, and other
                            // files from a 100x100 bitmap decode.
                            preView = new BitmapDrawable(
                                    ThumbnailUtils.createVideoThumbnail(downloader.getDownloadFilePath(),
                                            MediaStore.Images.Thumbnails.MICRO_KIND));
                        } else {

                            preView = new BitmapDrawable(FilesUtiles.getBitmapPicture(100, 100,
                                    downloader.getDownloadFilePath(), chatMessagesActivity));
                        }

                        Log.d("ChatFileClient", "preview: " + preView);
                        Log.d("ChatFileClient", "file: " + downloader.getFile());
                        Log.d("ChatFileClient", "getDownloadFilePath: " + downloader.getDownloadFilePath());
                        Log.d("ChatFileClient", "file: " + downloader.getFile().length());
                        Log.d("ChatFileClient", "canRead: " + downloader.getFile().canRead());
                        // The cast holds because both branches create a BitmapDrawable. A wrapper
                        // with no bitmap counts as a failed preview and is dropped.
                        if (((BitmapDrawable) preView).getBitmap() == null)
                            preView = null;
                    }

                    File file =  downloader.getFile();
                    // Records the downloaded file's path under its name.
                    // ItemDownloaderInvoker.extractPossiblePath does the same kind of name lookup
                    // before reopening a file.
                    chatMessagesActivity.pathDAO.savePath(file.getPath(), file.getName());

                    mimeType = MimeTypesUtiles.getContentType(downloader.getFile());
                    return null;
                }

                @Override
                protected void onPostExecute(Void dialog) {

                    // onPostExecute runs on the UI thread, so the item and the list are updated
                    // there after the background work.
                    fileItem.setReceivedStatus(finishCode.getMessage());
                    fileItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADED);
                    if (previewBuilt) {
                        // A failed preview leaves the old preview in place and sets the received
                        // status to the text "null".
                        if (preView == null)
                            fileItem.setReceivedStatus("null");
                        else
                            fileItem.setFilePreview(preView);
                    }

                    fileItem.setFilepath(downloader.getDownloadFilePath());

                    // Rebuilds the activity's image item list from the current messages, now that
                    // this item has a file path.
                    chatMessagesActivity.createImageItemList(chatMessagesActivity.getChatUpdater().getMessageList());

                    fileItem.setMimeType(mimeType);
                    chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    chatMessagesActivity.getAdapter().notifyDataSetChanged();
                }
            }.execute();
        }

    }

    @Override
    public void errorUploading(UploadResponse error) {
        Log.d("FILEDEV", "errorUploading: " + error);
        // An upload error sets the status text "ERROR" and the downloaded flag, without changing
        // the item's DownloadStatus.
        fileItem.setReceivedStatus("ERROR");
        fileItem.setDownloaded(true);
        chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        chatMessagesActivity.getAdapter().notifyDataSetChanged();
    }
}
