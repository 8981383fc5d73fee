/*
 * Shows the phone's contacts in a searchable, selectable list and uploads the selected ones to the
 * server as a phonebook sync. onCreate binds the views, builds a waiting dialog that back and
 * outside touches cannot close and, if contacts access is allowed, creates the adapter and starts
 * a cursor loader whose result fills the list. Select-all runs a background task that checks every
 * row while the dialog shows progress. Sending shows the dialog, builds a SyncPBRequest from the
 * checked items and, on success, follows it with a contact-list request. Success, error and the
 * final timeout all set the dialog text and, a second later, dismiss it and close the activity.
 */
package im.sum.viewer.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBResponse;
import im.sum.data_types.api.contact.phonebook.SynchronizedData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.loaders.SqlCursorLoader;
import im.sum.viewer.custom.EmptyRecyclerView;
import im.sum.viewer.list_adapters.OnEmptyObserver;
import im.sum.viewer.list_adapters.OnSelectObserver;
import im.sum.viewer.list_adapters.SynchronizeAdapter;

import java.util.List;

public class SynchronizeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        OnEmptyObserver, OnSelectObserver {

    private static String TAG = SynchronizeActivity.class.getSimpleName();
    /**
     * Id passed to initLoader; onCreateLoader ignores it and always builds the same loader.
     */
    public static int PHONE_CONTACTS_LOADER = 0;

    @BindView(R.id.fl_synchronize_perm_not_granted)
    FrameLayout mFlAccessDenied;

    @BindView(R.id.ib_synchronize_back)
    ImageButton mIbBack;

    @BindView(R.id.ib_synchronize_search_clear)
    ImageButton mIbSearchClear;

    @BindView(R.id.lv_synchronize_phone_contacts)
    EmptyRecyclerView mLvPhoneContacts;

    @BindView(R.id.btn_synchronize_select_all)
    Button mBtnSelectAll;

    @BindView(R.id.btn_synchronize_send_contacts)
    Button mBtnSendContacts;

    @BindView(R.id.synchronize_tv_no_perm)
    TextView mTvAccessDenied;

    @BindView(R.id.ll_synchronize_search)
    LinearLayout mLlSearch;

    @BindView(R.id.et_synchronize_search)
    EditText mEtSearch;

    @BindView(R.id.synchronize_recycler_layout)
    View mRecyclerLayout;

    @BindView(R.id.synchronize_below_layout)
    View mBelowLayout;

    /**
     * Decides what the select-all button does next; it starts as UNSELECTED and flips on each
     * press in onSelectAll.
     */
    private ButtonState state;

    private SynchronizeAdapter adapter;

    /**
     * One dialog is shared by the select-all and send flows, so each flow resets the text and
     * progress bar when it shows it.
     */
    private Dialog waitingDialog;

    private Typeface myfont;

    public SynchronizeActivity() {
        state = ButtonState.UNSELECTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronize);

        // Must run after setContentView so the ids resolve; it fills the @BindView fields and
        // attaches the @OnClick handlers.
        ButterKnife.bind(this);

        myfont = Typeface.createFromAsset(
                getAssets(), "fonts/helvetica_light.otf");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);

        mLvPhoneContacts.setLayoutManager(layoutManager);
        // The list swaps itself for the empty view or the waiting view, depending on its state.
        mLvPhoneContacts.setEmptyView(findViewById(R.id.vs_synchronize_empty));
        mLvPhoneContacts.setWaitingView(findViewById(R.id.vs_synchronize_waiting));

        mEtSearch.addTextChangedListener(new MyTextWatcher(mEtSearch));

        mEtSearch.setOnEditorActionListener(searchListener);

        mTvAccessDenied.setTypeface(myfont);

        // The waiting view stays up until onLoadFinished calls endWaiting.
        mLvPhoneContacts.startWaiting();

        // An empty onBackPressed keeps the back key from closing the dialog; together with
        // setCanceledOnTouchOutside(false), only code can dismiss it.
        waitingDialog = new Dialog(this) {
            @Override
            public void onBackPressed() {

            }
        };
        waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingDialog.setContentView(R.layout.dialog_app_waiting);
        waitingDialog.setCanceledOnTouchOutside(false);

        // When access is denied no adapter is created and adapter stays null, which the text
        // watcher checks before filtering.
        loadContactsState();
    }

    TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
            }
            // Returning false leaves the field's default handling of the action in place after the
            // keyboard is hidden.
            return false;
        }
    };

    private void loadContactsState() {
        if (SumContract.isAccessContacts()) {
            mFlAccessDenied.setVisibility(View.GONE);
            mRecyclerLayout.setVisibility(View.VISIBLE);
            mBelowLayout.setVisibility(View.VISIBLE);
            initAdapter();
        } else if (!SumContract.isAccessContacts()) {
            mRecyclerLayout.setVisibility(View.GONE);
            mLlSearch.setVisibility(View.GONE);
            mFlAccessDenied.setVisibility(View.VISIBLE);
            mBelowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter starts with a null cursor; rows arrive later when onLoadFinished hands it the
     * loader's cursor.
     */
    private void initAdapter() {
        adapter = new SynchronizeAdapter(this, null);

        adapter.setHasStableIds(true);

        mLvPhoneContacts.setAdapter(adapter);
        adapter.setOnSelectObserver(this);
        adapter.setOnEmptyObserver(this);
        // The observers are registered first so that the button states this reports reach
        // onItemSelected and isEmptyPhoneBook.
        adapter.checkButtonsState();

        getLoaderManager().initLoader(PHONE_CONTACTS_LOADER, null, this);
    }

    private void createRequest() {

        SynchronizedData syncData = new SynchronizedData();

        List<ContactsItem> checkedItems = adapter.getCheckedItems();

        for (ContactsItem item : checkedItems) {

            // Each checked item is stored under its getDesc() value, with its JSON form as the
            // value.
            syncData.put(item.getDesc(), item.getJSONObject());
        }

        final SyncPBRequest syncRequest = new SyncPBRequest();
        syncRequest.setData(syncData);
        syncRequest.setCallBack(new AbstractInvoker<SyncPBResponse>() {
            @Override
            public void onSuccess(SyncPBResponse response) {
                // This text is replaced at once below; each changeDialogText call also schedules
                // its own dismiss-and-finish one second later.
                changeDialogText(getString(R.string.sync_wait));
                //if size of selected phone book = 1 say contact, or say contacts
                if (adapter.getCheckedSize() != 1) {
                    SToast.show(getString(R.string.sync_contacts_sent) + " " +
                            adapter.getCheckedSize() + " " + getString(R.string.contacts));
                } else {
                    SToast.show(getString(R.string.sync_contacts_sent) + " " +
                            adapter.getCheckedSize() + " " + getString(R.string.contact));
                }

                changeDialogText(getString(R.string.sync_contacts_sent));

                // The contact-list request goes out straight away, while the activity closes about
                // a second later through the scheduled dismissal.
                sendContactListRequest(getCurrentAccount());
            }

            @Override
            public void onError(SyncPBResponse response) {
                super.onError(response);

                SToast.showFast(getString(R.string.sync_failed));
                changeDialogText(getString(R.string.sync_failed));
            }

            // With 5 attempts there are up to five resends after timeouts; the next timeout ends
            // the sync as an error does.
            private int attempts = 5;

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                super.onResponseTimeOut(request);

                // The counter lives in this callback instance, so it is shared by every timeout
                // this callback receives.
                if (attempts-- > 0) {
                    request.execute(getCurrentAccount().getConnections().getContactsClient());
                } else {
                    // Timeouts arrive on the request controller's thread, not the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SToast.showFast(getString(R.string.sync_failed));
                            changeDialogText(getString(R.string.sync_failed));
                        }
                    });
                }
            }
        });
        Log.d(TAG, syncRequest.toString());
        // The reply arrives later through the callback above, while the waiting dialog stays up.
        syncRequest.execute(getCurrentAccount().getConnections().getContactsClient());
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this needs a thread that has one,
     * such as the UI thread; the timeout path reaches it through runOnUiThread. If the dialog is
     * no longer showing when the message arrives, nothing happens and the activity stays open.
     */
    private void changeDialogText(String text) {
        TextView tv = (TextView) waitingDialog.findViewById(R.id.dialog_text);
        tv.setText(text);

        final Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 0) {
                    //dismiss waiting dialog
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        try {
                            waitingDialog.dismiss();
                        } catch (Exception ignore) {
                        }

                        // Closing the activity here ends both the send flow and the screen; it
                        // runs only when the dialog was still showing.
                        finish();
                    }
                }
            }
        };

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                h.sendEmptyMessage(0);
            }
        }, 1000);
    }

    private void sendContactListRequest(Account account) {
        ContactListRequest contactRequest = new ContactListRequest();

        contactRequest.setCallBack(new ContactListRequestExtended(account));

        // The request runs on the current account's contacts connection, looked up again here; the
        // account argument only goes to the callback.
        contactRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
    }

    /**
     * Indeterminate for sending; for select-all the bar is determinate with max set to the row
     * count, so 40 rows give a max of 40 and the loop reports positions 0 through 39.
     */
    private void showWaitingDialog(boolean isIndeterminate) {
        ProgressBar mProgress = (ProgressBar) waitingDialog.findViewById(R.id.dialog_progress);
        TextView tv = (TextView) waitingDialog.findViewById(R.id.dialog_text);
        tv.setText(getString(R.string.sync_processing));
        mProgress.setIndeterminate(isIndeterminate);

        if (!isIndeterminate)
            mProgress.setMax(adapter.getItemCount());

        waitingDialog.show();
    }

    private void invalidateDialogProgress(int progress) {
        ProgressBar bar = (ProgressBar) waitingDialog.findViewById(R.id.dialog_progress);
        bar.setProgress(progress);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SqlCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        //stop progress
        mLvPhoneContacts.endWaiting();

        // Hands the loaded cursor to the adapter, then re-evaluates which buttons are enabled for
        // the new rows.
        adapter.changeCursor(data);
        adapter.checkButtonsState();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemSelected(boolean isSelect) {
        // Send stays enabled only while the adapter reports at least one selection.
        mBtnSendContacts.setEnabled(isSelect);
    }

    @Override
    public void isEmptyPhoneBook(boolean isEmpty) {
        // Select-all is disabled when the phonebook has no entries.
        mBtnSelectAll.setEnabled(!isEmpty);
    }

    @OnClick(R.id.ib_synchronize_search_clear)
    public void onClick(View view) {
        // Clearing the text fires onTextChanged, which refilters the list with an empty query.
        mEtSearch.setText("");
    }

    @OnClick(R.id.btn_synchronize_select_all)
    public void onSelectAll(View view) {
        // On the first press every row is checked in the background and the label changes to
        // unselect; on the next press the checks are cleared on the UI thread.
        if (state.equals(ButtonState.UNSELECTED)) {
            mBtnSelectAll.setText(getString(R.string.select_contacts_list_unselect_all));
            state = ButtonState.SELECTED;

            final CheckerTask task = new CheckerTask();

            // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
            // serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mBtnSelectAll.setText(getString(R.string.select_contacts_list_select_all));
            // The checked set is cleared directly, so the list must be told to redraw and the
            // buttons must be rechecked.
            adapter.getMyChecked().clear();
            adapter.notifyDataSetChanged();
            adapter.checkButtonsState();

            state = ButtonState.UNSELECTED;
        }
    }

    @OnClick(R.id.btn_synchronize_send_contacts)
    public void onSendContacts(View view) {
        showWaitingDialog(true);

        final Handler h = new Handler();
        // createRequest is posted 100 ms later instead of being called directly, which gives the
        // just-shown dialog a chance to draw before the request is built on the UI thread.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                createRequest();
            }
        }, 100);
    }

    @OnClick(R.id.ib_synchronize_back)
    public void onBack(View view) {
        finish();
    }

    private class CheckerTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            int pos = 0;

            // The row count is read again on each pass, and each row's cursor is turned into a
            // ContactsItem before it is checked.
            while (pos < adapter.getItemCount()) {
                ContactsItem item = ContactsItem.fromLocalCursor(adapter.getItem(pos));
                adapter.checkItem(item);
                onProgressUpdate(pos);
                pos++;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
            // with its max set before any progress arrives.
            showWaitingDialog(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (waitingDialog != null
                    && waitingDialog.isShowing()) {
                // The bar is reset to zero so the dialog's next use does not start from the old
                // position.
                invalidateDialogProgress(0);

                waitingDialog.dismiss();
            }

            // The list is redrawn once, after every row is checked, and the buttons are
            // re-evaluated for the new selection.
            adapter.notifyDataSetChanged();
            adapter.checkButtonsState();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            invalidateDialogProgress(values[0]);
        }
    }

    class MyTextWatcher implements TextWatcher {

        EditText mEditText;

        public MyTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // The adapter is null when contacts access was denied; in that case, or when there is
            // no filter, typing has no effect.
            if (adapter != null
                    && adapter.getFilter() != null) {
                // The waiting view is shown while the adapter's filter runs on the new text.
                mLvPhoneContacts.startWaiting();

                adapter.getFilter().filter(text);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
