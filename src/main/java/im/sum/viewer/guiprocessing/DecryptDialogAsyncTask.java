/*
 * Decrypts the stored messages of one dialog on a background thread and reports each message, with
 * a percentage, to a GUICallBack. execute stores the dialog key in a field that the inner task
 * reads in doInBackground, so the key has to be set before the task starts. Nothing is reported
 * unless the current account's key is verified. Messages already marked decrypted are reported
 * without going to the DecryptionDialogEngine. Any exception is logged and ends the run.
 */
package im.sum.viewer.guiprocessing;

import android.os.AsyncTask;

import im.sum.data_types.SMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.security.DecryptionDialogEngine;
import im.sum.utils.Log;

import java.util.List;

public class DecryptDialogAsyncTask {

    private InnerAsyncTask asyncTask;
    private String key;
    private GUICallBack callback;

    public DecryptDialogAsyncTask(GUICallBack callback) {
        asyncTask = new InnerAsyncTask();
        this.callback = callback;
    }

    public void execute(String key) {
        this.key = key;
        // An AsyncTask instance can be executed only once, so a finished or running task is
        // replaced by a fresh one; a pending one is started as it is.
        if(asyncTask.getStatus() == AsyncTask.Status.FINISHED || asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTask = new InnerAsyncTask();
            asyncTask.execute();
        } else
            asyncTask.execute();
    }

    private class InnerAsyncTask extends AsyncTask<Void, SMessage, Void> {

        DecryptionDialogEngine decEngine = new DecryptionDialogEngine();
        private int currentState = 0;

        @Override
        protected void onProgressUpdate(SMessage... values) {
            callback.updateChanges(values[0], currentState);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                List<SMessage> encryptedMess = account.getAllMessagesCryptoBuffer().getSomeMessagesBuffer(key, true);
                // This is the last index, so the final message reports 100; with five messages
                // size is 4, and i = 2 gives 50. With a single message size is 0, 0.0 / 0 is NaN,
                // and the int cast yields 0.
                int size = encryptedMess.size() - 1;
                if (account != null && account.isKeyVerified()) {
                    for (int i = 0; i < encryptedMess.size(); i++) {
                        SMessage mess = encryptedMess.get(i);
                        Log.d("Security using", "mess.isDecrypt() - " + mess.isDecrypt());
                        Log.d("Security using", "mess: " + mess.isDecrypt());
                        if (!mess.isDecrypt()) {
                            decEngine.notify(mess, account);
                        }
                        currentState = (int)(((double) i / size)*100);
                        publishProgress(mess);
                    }
                }

            } catch (Exception e) {
                Log.d("Security using", "Exception - " + e);
            }
            return null;
        }

    }
}
