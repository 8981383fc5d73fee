/*
 * Limits file loads to three at a time. fileLoad drops duplicates by a "login:fileId" key, queues
 * the loader and calls nexFiles, which starts queued loaders until three are running. decrease
 * frees a slot and the key but starts nothing, so waiting loaders begin on the next fileLoad or
 * nexFiles call.
 */
package im.sum.controllers;

import im.sum.loaders.FileLoader;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

public class FileLoaderControl {

    public static final FileLoaderControl loader = new FileLoaderControl();
    private final String TAG = FileLoaderControl.class.getCanonicalName();
    private int loadingFiles;
    private Queue<FileLoader> loaderQueue;
    private Set<String> loadingFilesSet;

    private FileLoaderControl(){
        loadingFiles = 0;
        loaderQueue = new ConcurrentLinkedQueue<>();
        loadingFilesSet = new ConcurrentSkipListSet<>();
    }

    public static synchronized FileLoaderControl getLoader(){
        return loader;
    }

    public void fileLoad(FileLoader loader){
        Log.d(TAG,loadingFilesSet.toString());
        // add returns false when this account already has the file queued or loading, so that
        // request is dropped.
        if(loadingFilesSet.add(loader.getAccount().getLogin() + ":" + loader.getFileItem().getId())) {
            loaderQueue.add(loader);
            Log.d(TAG, "fileLoad: " + loaderQueue.size());
            nexFiles();
        }
    }

    public void nexFiles(){
        Log.d(TAG, "nexFiles: " + loadingFiles);
        if(!loaderQueue.isEmpty()){
            // For example, with five queued and none running, three start, the recursion stops,
            // and two wait.
            if(loadingFiles < 3)
            {
                loaderQueue.poll().start();
                loadingFiles++;
            }
            if(loadingFiles < 3)
                nexFiles();
        }
    }

    /**
     * The key rebuilt from the Integer id must match the one fileLoad built from
     * getFileItem().getId(); otherwise the stale key blocks that file from loading again for this
     * account.
     */
    public void decrease(Account account, Integer id){
        loadingFiles--;
        loadingFilesSet.remove(account.getLogin() + ":" + id);
        Log.d(TAG, "decrease: " + loadingFiles);
    }
}
