/*
 * Wraps an AsyncTask that passes the mess field and the current account to the EncryptionEngine in
 * EngineCenter, then calls the callback's finish on the UI thread. Exceptions in the background
 * step are swallowed, so finish still runs when encryption fails.
 */
package im.sum.viewer.guiprocessing;

import android.os.AsyncTask;

import im.sum.data_types.api.messages.SimpleMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.security.EncryptionEngine;
import im.sum.systemevent.manager.EngineCenter;

public class EncryptionAsyncTask {

    private InnerAsyncTask asyncTask;
    private GUICallBack callback;
    private SimpleMessage mess;

    public EncryptionAsyncTask(GUICallBack callback) {
        asyncTask = new InnerAsyncTask();
        this.callback = callback;
    }

    private class InnerAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                EngineCenter.getInstance().notify(EncryptionEngine.class, mess, account);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void mm) {
            callback.finish();
        }
    }
}
