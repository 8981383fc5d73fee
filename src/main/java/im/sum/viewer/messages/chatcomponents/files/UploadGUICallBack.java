/*
 * Reflects one file upload's progress and outcome onto its chat message row. Each callback writes
 * a status string into the message, turns off the chat list's transcript auto-scroll and tells the
 * adapter to redraw. Progress is shown as a whole percentage of chunks sent. Completion is moved
 * onto the activity's UI thread, stores the server database id when the upload finished, and
 * removes the local file of a just-taken photo.
 */
package im.sum.viewer.messages.chatcomponents.files;

import android.widget.ListView;

import im.sum.connections.FileClient;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.fileV2.UploadResponse;
import im.sum.loaders.uploaders.UploadSupporter;
import im.sum.utils.Log;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.messages.ChatMessagesActivity;

import java.io.File;

public final class UploadGUICallBack extends GUICallBack {
    private ChatMessagesActivity chatMessagesActivity;
    private final UploadSupporter fileData;
    private final SMessage messItem;

    public UploadGUICallBack(ChatMessagesActivity chatMessagesActivity, UploadSupporter fileData, SMessage messItem) {
        this.chatMessagesActivity = chatMessagesActivity;
        this.fileData = fileData;
        this.messItem = messItem;
    }

    @Override
    public void updateFileProcess(int currentChunk) {
        // Percentage of chunks done, truncated by the int cast: chunk 3 of 8 gives 0.375 * 100 =
        // 37.5, shown as "37". With a chunk count of 0 the double division yields Infinity, or NaN
        // for chunk 0, which the cast turns into Integer.MAX_VALUE or 0.
        Integer currentState = (int) (((double)currentChunk / (double)fileData.getChunksNumber()) * 100);
        Log.d("FILEDEV", "currentState: " + currentState + "|currentChunk " + currentChunk + "|fileData.getChunksNumber() " + fileData.getChunksNumber() );
        {
            getMessItem().setReceivedStatus( currentState.toString());
            // With transcript mode disabled, the list does not jump to the bottom when the adapter
            // reports the changed status.
            chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            chatMessagesActivity.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void finish(final FileClient.FileState finishCode) {
        // Completion touches the list and adapter, so the work is posted to the UI thread rather
        // than run on the calling thread.
        chatMessagesActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {finishUpload(finishCode);}
        });
    }
    private void finishUpload(FileClient.FileState finishCode) {
        getMessItem().setReceivedStatus( finishCode.getMessage() );
        // Only the FINISH state replaces the message id with the id carried by the finish code.
        if(finishCode == FileClient.FileState.FINISH) getMessItem().setId(finishCode.getDbID());
        chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        chatMessagesActivity.getAdapter().notifyDataSetChanged();
        Log.d("delPhotoTest","1: "+getMessItem().getTag());
        // Deletion depends only on the tag, so it happens for every finish code, not just FINISH.
        if (getMessItem().getTag().contentEquals("load_taken_photo_and_delete")) {
            Log.d("delPhotoTest","2: "+getMessItem().getTag());
            File file = new File(getMessItem().getFilepath());
            Log.d("delPhotoTest","exists: "+file.exists()+"can write: "+file);
            // The result of delete is only logged; a failed delete leaves the file in place.
            boolean deleted = file.delete();
            Log.d("delPhotoTest","4: "+deleted);
        }
    }

    @Override
    public void errorUploading(UploadResponse error) {
        Log.d("FILEDEV", "errorUploading: "+error);
        // The response is only logged; the row just shows the literal status "ERROR".
        getMessItem().setReceivedStatus("ERROR");
        chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        chatMessagesActivity.getAdapter().notifyDataSetChanged();
    }

    public SMessage getMessItem() {
        return messItem;
    }
}
