/*
 * Queues preview downloads for messages and runs them one at a time. add() appends a
 * FileLoader.Builder to a singly linked list and starts the next entry when the chain is idle.
 * Each download's finish callback updates its message, refreshes the history list and calls next()
 * to start the following entry. A lock guards the list and the isStarted flag, which is true while
 * nothing is running.
 */
package im.sum.loaders;

import android.graphics.drawable.Drawable;

import im.sum.configuration.Resources;
import im.sum.connections.FileClient;
import im.sum.controllers.HistoryDialogHandler;
import im.sum.data_types.SMessage;
import im.sum.loaders.downloaders.DownloadSupporter;
import im.sum.store.Account;
import im.sum.viewer.guiprocessing.GUICallBack;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FilePreviewChainLoader {
    private static final String TAG = FilePreviewChainLoader.class.getSimpleName();


    /**
     * Only the write lock is ever taken, so it acts as a plain mutual-exclusion lock.
     */
    private final ReadWriteLock chainLocker = new ReentrantReadWriteLock();


    private final Account account;

    /**
     * holderHead is a sentinel whose next node is the next entry to start; holderTail is the last
     * appended node.
     */
    private LoaderHolder holderHead,
                         holderTail;

    /**
     * True when no download is running, so the next add() must start the chain itself.
     */
    private boolean isStarted;


    private static final class LoaderHolder {
        FileLoader.Builder value;
        LoaderHolder next;
    }


    public FilePreviewChainLoader(Account account) {

        this.account = account;

        isStarted = true;

        holderHead = new LoaderHolder();
        holderTail = holderHead;
    }

    public void add(final SMessage sMessage) {
        addHolder(FileLoader
                .newBuilder()
                .account(account)
                .fileItem(sMessage)
                .downloadStrategy(new DownloadSupporter(sMessage.getmData(), AbstractSupporter.FileType.PREWIEV))

                .callBack(new GUICallBack() {

                    @Override
                    public void finish(FileClient.FileState finishCode) {
                        if(finishCode == FileClient.FileState.INVALID_HASH) {
                            Drawable filePreview = sMessage.isEncrypted() ? Resources.FilePreview.PREVIEW_ENCRYPTED_DAMAGED : Resources.FilePreview.PREVIEW_DAMAGED;
                            sMessage.setDownloadStatus(SMessage.DownloadStatus.ERROR);
                            sMessage.setFilePreview(filePreview);
                        }
                        sMessage.makeMessageType("file", account);
                        HistoryDialogHandler.notifyAdapter();
                        next();
                    }
                }));

        // The entry is already appended, so if the chain is idle, next() starts the oldest queued
        // entry.
        chainLocker.writeLock().lock();
        try {
            if(isStarted) {
                isStarted = false;
                next();
            }
        } finally {
            chainLocker.writeLock().unlock();
        }
    }

    private void next() {
        chainLocker.writeLock().lock();
        try {
            // Starting a loader only posts its connect() to the main looper, so holding the lock
            // here does not wait for the download. Moving the head forward consumes the entry. An
            // empty list marks the chain idle, so the next add() restarts it.
            if(holderHead.next != null) {
                if(holderHead.next.value != null) {
                    holderHead.next.value.build().start();
                } else {
                    isStarted = true;
                }
                holderHead = holderHead.next;
            } else {
                isStarted = true;
            }
        } finally {
            chainLocker.writeLock().unlock();
        }
    }

    private void addHolder(FileLoader.Builder value) {
        chainLocker.writeLock().lock();
        try {
            LoaderHolder valueHolder = addHolder();
            valueHolder.value = value;
        } finally {
            chainLocker.writeLock().unlock();
        }
    }

    /**
     * Runs under the write lock taken by addHolder(value) and appends an empty node at the tail.
     */
    private LoaderHolder addHolder() {
        LoaderHolder valueHolder = new LoaderHolder();
        holderTail.next = valueHolder;
        holderTail = valueHolder;
        return valueHolder;
    }
}
