/*
 * Encrypts and sends an edited message off the UI thread. Each process call starts a new
 * EncryptionTask, which hands the request to a fresh RequestEditEncryptionEngine for the current
 * account. It then calls the callback's finish on the UI thread whether or not the send succeeded.
 */
package im.sum.viewer.guiprocessing;

import android.os.AsyncTask;

import im.sum.data_types.api.messagesV2.EditMessageRequest;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;

public class EncryptEditProcess {

    private EncryptionAsyncTask asyncTask;
    private Account account;
    private Opponents.Opponent opponent;
    private GUICallBack callBack;

    public EncryptEditProcess(Account mAcc, GUICallBack mCallBack) {
        this.account = mAcc;
        opponent = mAcc.getOpponents().getCurrentOpponent();
        this.callBack = mCallBack;
        asyncTask = new EncryptionAsyncTask(callBack);
    }

    public void process(EditMessageRequest mData) {
        new EncryptionTask().execute(mData);
    }

    class EncryptionTask extends AsyncTask<EditMessageRequest, Void, Void> {

        @Override
        protected Void doInBackground(EditMessageRequest... params) {
            EditMessageRequest ms = getFirst(params);
            if (ms != null) {
                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                RequestEditEncryptionEngine reqEngine = new RequestEditEncryptionEngine();
                reqEngine.notify(ms , account);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void mm) {
            callBack.finish();
        }

        /**
         * An empty argument array throws on index 0, which is caught, so the result is null and
         * doInBackground does nothing.
         */
        private EditMessageRequest getFirst(EditMessageRequest[] params) {
            EditMessageRequest ms = null;
            try {
                ms = params[0];
            } catch (Exception e) {
            }
            return ms;
        }
    }

}
