/*
 * Handles taps on file messages in the chat list by opening a file already on the device or
 * starting its download. invoke picks the case from the message type and download status. Videos
 * open in an external viewer and other files open in GalleryActivity at the tapped position.
 * downloadFile builds a plain or decrypting downloader and hands it, with a DownloadGUICallBack
 * for the same item, to a new FileClient. While an item has the DOWNLOADING status, further taps
 * on it do nothing.
 */
package im.sum.viewer.messages.chatcomponents.files;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Optional;

import im.sum.connections.FileClient;
import im.sum.data_types.SMessage;
import im.sum.loaders.AbstractSupporter;
import im.sum.loaders.downloaders.CryptoDownloadSupporter;
import im.sum.loaders.downloaders.DownloadSupporter;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.db.PathDAO;
import im.sum.store.db.PathDAOFactory;
import im.sum.utils.Log;
import im.sum.viewer.list_adapters.ChatMessagesAdapter;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.GalleryActivity;

import java.io.File;

public class ItemDownloaderInvoker implements View.OnClickListener {
    private ChatMessagesActivity chatMessagesActivity;

    public ItemDownloaderInvoker(ChatMessagesActivity chatMessagesActivity) {
        this.chatMessagesActivity = chatMessagesActivity;
    }

    /**
     * Looks up a stored path by the message text. The result is absent when the store has no
     * entry; otherwise it is a File that may not exist.
     */
    public Optional<File> extractPossiblePath(SMessage item){
        Log.d("extractPossiblePath", "extrac filename:" + item.getMessage());
        String fileName = item.getMessage();
        PathDAO pathDAO = PathDAOFactory.create(chatMessagesActivity);
        String path = pathDAO.getPath(fileName);
        Log.d("extractPossiblePath", "extrac getPath:" + path);
        Log.d("extractPossiblePath", "extrac getAll:" + pathDAO.getAll());
        return path != null ? Optional.fromNullable(new File(path)) : Optional.<File>absent();
    }

    public void invoke(int position, SMessage fileItem) {
        try {

            Log.d("onItemClick", "element clicked=" + position + " " + fileItem);
            Log.d("onItemClick", "element clicked=" + fileItem.getMessageType());

            // Non-file messages and items that are already downloading are ignored.
            if (fileItem.isFile() && fileItem.getDownloadStatus() != SMessage.DownloadStatus.DOWNLOADING) {
                if (fileItem.getMessageType() == SMessage.MessageType.USER_FILE) {

                    Optional<File> filePath = extractPossiblePath(fileItem);

                    // Own files open only when their recorded path is readable. The activity's
                    // image item list is rebuilt from the current messages before either viewer
                    // starts.
                    if (filePath.isPresent() && filePath.get().canRead()) {
                        chatMessagesActivity.createImageItemList(chatMessagesActivity.getChatUpdater().getMessageList());

                        if (fileItem.isVideo()) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(filePath.get()), "video/*");
                            chatMessagesActivity.startActivity(intent);
                        } else {
                            Intent myIntent = new Intent(chatMessagesActivity.getApplicationContext(), GalleryActivity.class);
                            // GalleryActivity receives the list position of the tapped message as
                            // "position".
                            myIntent.putExtra("position", position);
                            chatMessagesActivity.startActivity(myIntent);
                        }

                    } else {

                        // A missing or unreadable own file is downloaded again, unless the item is
                        // already marked DOWNLOADED.
                        if (fileItem.getDownloadStatus() != SMessage.DownloadStatus.DOWNLOADED) {
                            downloadFile(fileItem);
                        }
                    }
                } else {

                    // For received files, only NOT_DOWNLOADED starts a download, and every other
                    // status goes on to opening. Other message types reach the else branch but
                    // open nothing.
                    if (fileItem.getDownloadStatus() == SMessage.DownloadStatus.NOT_DOWNLOADED && fileItem.getMessageType() == SMessage.MessageType.OPPONENT_FILE) {
                        downloadFile(fileItem);
                    } else {

                        chatMessagesActivity.createImageItemList(chatMessagesActivity.getChatUpdater().getMessageList());

                        if (fileItem.getMessageType() == SMessage.MessageType.OPPONENT_FILE) {

                            if (fileItem.isVideo()) {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                // Uses the path stored on the item. DownloadGUICallBack sets it
                                // when a download finishes, and downloadFile sets it at the start
                                // for encrypted files.
                                File file = new File(fileItem.getFilepath());
                                intent.setDataAndType(Uri.fromFile(file), "video/*");
                                chatMessagesActivity.startActivity(intent);
                            } else {

                                Intent myIntent = new Intent(chatMessagesActivity.getApplicationContext(), GalleryActivity.class);
                                myIntent.putExtra("position", position);
                                chatMessagesActivity.startActivity(myIntent);

                            }
                        }
                    }
                }
            }

        }catch (Exception ex){
            // Any exception, including one rethrown by downloadFile, is only logged, so the tap
            // has no visible effect.
            Log.d("onItemClick", "click failed: " + ex);
        }
    }


    private void downloadFile(SMessage fileItem){
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        SMessage.DownloadStatus previousStatus = fileItem.getDownloadStatus();
        // The status is set before the downloader is built, so a second tap during setup is
        // already ignored. A RuntimeException restores the earlier status and is rethrown to
        // invoke.
        fileItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADING);
        try {
            DownloadSupporter downloader;
            if(fileItem.isEncrypted()){
                // Both kinds of downloader are created with FileType.IMAGE, whatever the file's
                // content.
                downloader = new CryptoDownloadSupporter(fileItem.getmData(), AbstractSupporter.FileType.IMAGE);
                ((CryptoDownloadSupporter) downloader).init(account.getCryptParams());
                // Encrypted items get their file path now, before any data arrives. Plain items
                // get it only when a download finishes.
                fileItem.setFilepath(downloader.getDownloadFilePath());
            } else {
                downloader = new DownloadSupporter(fileItem.getmData(), AbstractSupporter.FileType.IMAGE);
            }

            // The downloader is attached before connect() is called. Progress and the outcome then
            // reach the item through DownloadGUICallBack.
            FileClient fileClient = new FileClient(account, new DownloadGUICallBack(chatMessagesActivity, fileItem, downloader));
            fileClient.setDownloadData(downloader);
            fileClient.connect();
        } catch (RuntimeException ex) {
            fileItem.setDownloadStatus(previousStatus);
            throw ex;
        }
    }

    @Override
    public void onClick(View view) {
        // Views without a ChatMessagesAdapter.ViewHolder tag are ignored.
        if(view.getTag() instanceof ChatMessagesAdapter.ViewHolder){
            ChatMessagesAdapter.ViewHolder holder = (ChatMessagesAdapter.ViewHolder) view.getTag();
            invoke(holder.getAdapterInfo().getPosition(), holder.getAdapterInfo().getsMessage());
        }

    }
}
