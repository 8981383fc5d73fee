/*
 * Loads older chat history in widening time windows each time the user pulls the list down.
 * currentPeriod indexes HISTORY_PERIODS. Each getHistoryMessages call sends a request for that
 * period, either the group or the one-to-one variant, then advances the index, and disables the
 * pull gesture once every period is used. In the background callback, received messages are
 * gathered into historyData, passed to a handler for formatting, then cleared. In the success
 * callback, the reported message count is compared with the count on screen. The chat is then
 * either refreshed and scrolled back to the item remembered at pull time, or the next, wider
 * period is requested.
 */
package im.sum.viewer.messages.chatcomponents.history;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.controllers.GroupMessagesHandler;
import im.sum.controllers.HistoryDialogHandler;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.groups.request.GroupHistoryRequest;
import im.sum.data_types.api.groups.responce.GroupHistoryResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.GetDataRequest;
import im.sum.data_types.api.messagesV2.GetDataResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.utils.Log;
import im.sum.viewer.list_adapters.ChatMessagesAdapter;
import im.sum.viewer.messages.ChatMessagesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static im.sum.store.SUMApplication.app;

public class HistoryComponents {
    /**
     * Ordered from narrowest to widest and sent as the period string. currentPeriod indexes this
     * list, and "last" and "all" always cause a refresh in the success callbacks.
     */
    public static List<String> HISTORY_PERIODS = Arrays.asList(
            "last", "day", "week", "1month", "3month", "6month", "year", "all"
    );
    /**
     * Holds one response's messages between gathering and formatting; it is emptied after each
     * formatting pass.
     */
    public List<MessageData> historyData = Collections.synchronizedList(new ArrayList<>(256)); //multithread list
    /**
     * File count for the pass in progress, handed to the formatting handler and reset to 0
     * afterwards.
     */
    public int filesCount;
    /**
     * Index of the next period to request, from 0 up to HISTORY_PERIODS.size(); the size itself
     * means every period has been requested.
     */
    private short currentPeriod = 0;
    /**
     * Id of the list item remembered at pull time, used to find the same message again after the
     * reload.
     */
    private int listPositionId;
    /**
     * Adapter position of the remembered item after reload; it keeps its old value if the id is
     * not found.
     */
    private int scrollPosition;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ChatMessagesActivity activity;
    private String TAG = HistoryComponents.class.getSimpleName();

    public HistoryComponents(ChatMessagesActivity activity) {
        this.activity = activity;
        initUI();
        initListeners();
        mSwipeRefreshLayout.setColorSchemeColors(activity.getResources().getColor(R.color.history_refresh));
    }

    private void requestHistoryGroupChain() {
        GroupHistoryRequest groupHistoryRequest = new GroupHistoryRequest();
        // getHistoryMessages increments currentPeriod only after this returns, so the request
        // carries the period at the current index.
        groupHistoryRequest.setPeriod(HISTORY_PERIODS.get(currentPeriod));
        groupHistoryRequest.setContact(MainActivity.getContactsLogin());
        groupHistoryRequest.setEncrypted(activity.isCryptoChat());
        groupHistoryRequest.setCallBack(
                new AbstractInvoker<GroupHistoryResponse>() {
                    @Override
                    public void onBackground(GroupHistoryResponse response) {
                        // A failed response, or no contact selected, skips formatting and leaves
                        // historyData and filesCount untouched.
                        if (!response.isSuccess() || MainActivity.getContactsLogin() == null) return;
                        if (!response.isDataEmpty()) {
                            response.countMessages();
                            historyData.addAll(response.getMapMessages().values());
                        }
                        Account account = app().getAccountManager().getCurrentAccount();
                        GroupMessagesHandler groupMessagesHandler = new GroupMessagesHandler(account, app());
                        filesCount += response.getFileCount();
                        groupMessagesHandler.setFileCount(filesCount);
                        groupMessagesHandler.messageListFormatting(
                                historyData,
                                account,
                                MainActivity.getContactsLogin()
                        );
                        // Clearing here means the next response starts from an empty list and a
                        // zero file count.
                        historyData.clear();
                        filesCount = 0;
                    }

                    @Override
                    public void onSuccess(GroupHistoryResponse response) {
                        // Requires the list's adapter to be a ChatMessagesAdapter; the count of
                        // message items is compared with the server's total.
                        int messagesDisplayed = ((ChatMessagesAdapter) mListView.getAdapter()).getMessageItemsCount();
                        int messageCount;
                        if(response.isEncrypted()) {
                            messageCount = response.getEncryptedMessageCount();
                        } else {
                            messageCount = response.getMessagesCount();
                        }
                        // Refresh when the server has more messages than are shown, or when the
                        // period is "last" or "all"; otherwise try a wider window. Example: "day"
                        // reports 12 messages while 12 are displayed, so getHistoryMessages next
                        // asks for "week". Because "all" always refreshes, the chain stops there
                        // at the latest.
                        if (messageCount > messagesDisplayed || response.getPeriod().equals("last") || response.getPeriod().equals("all")) {
                            activity.chatUpdater.updateMessages();
                            int lastMessage = mListView.getAdapter().getCount();
                            // Finds the remembered message by id so the user stays at the same
                            // place rather than at the newly loaded top.
                            for (int i = 0; i < lastMessage ; i++) {
                                SMessage firstListItem = (SMessage) mListView.getAdapter().getItem(i);
                                if (firstListItem.getId() == listPositionId) {
                                    scrollPosition = i;
                                    Log.d("Scroltt", "loop:"+scrollPosition);
                                    Log.d("Scroltt", "loop:" + firstListItem.getMessage() );
                                    break;
                                }

                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                            // A pending scroll request takes priority: the list goes to its last
                            // item and the flag is cleared.
                            if(activity.isScrollPending()){
                                mListView.smoothScrollToPosition(lastMessage > 0 ? lastMessage - 1 : 0);
                                activity.setPendingScroll(false);
                            } else   {
                                scrollTo();
                            }
                        } else {
                            // Requests the next period straight away; the spinner keeps turning
                            // because setRefreshing(false) is not called on this path.
                            getHistoryMessages();
                        }
                    }

                    @Override
                    public void onError(GroupHistoryResponse response) {
                        // On error the spinner stops, but currentPeriod has already advanced, so
                        // the next pull asks for a wider period.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponseTimeOut(AbstractJMessage abstractJMessage) {
                        // On timeout the same request is sent again on the messages client.
                        abstractJMessage.execute(
                                app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
                    }
                }
        );
        Log.d(TAG, "getHistoryMessages period:[" + HISTORY_PERIODS.get(currentPeriod) + "]");
        // 15-second waiting time for the group request, set before it is sent.
        groupHistoryRequest.setWaitingTime(15 * 1000L);
        groupHistoryRequest.execute(app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
    }

    private void scrollTo() {
        if (activity.getAdapter().getCount() > 0) {
            // Steps back one row so the item above the remembered one is selected; for example,
            // position 5 selects 4, and 0 stays 0.
            scrollPosition = scrollPosition != 0 ? scrollPosition - 1: 0;
            // Posting the selection defers it until the list has processed the updated data.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(scrollPosition);
                    // getChildAt takes an index among visible children, so the adapter position is
                    // offset by the first visible position.
                    View v = mListView.getChildAt(scrollPosition - mListView.getFirstVisiblePosition());
                    if (v != null)
                        v.requestFocus();
                }
            });
        }
    }

    private void requestHistoryChain() {
        String opponentLogin = MainActivity.getContactsLogin();
        GetDataRequest getDataRequest = new GetDataRequest();
        getDataRequest.setPeriod(HISTORY_PERIODS.get(currentPeriod));
        getDataRequest.setContact(opponentLogin);
        getDataRequest.setEncrypted(activity.isCryptoChat());
        getDataRequest.setCallBack(
                new AbstractInvoker<GetDataResponse>() {
                    @Override
                    public void onBackground(GetDataResponse response) {
                        // The one-to-one variant checks the current opponent rather than the
                        // contact login, and formats the history under the opponent's login.
                        if (!response.isSuccess() || Opponents.getOpponent() == null)
                            return;
                        if (!response.isDataEmpty()) {
                            response.countMessages();
                            historyData.addAll(response.getMapMessages().values());
                        }
                        Account account = app().getAccountManager().getCurrentAccount();
                        HistoryDialogHandler historyDialogHandler = new HistoryDialogHandler(app());
                        filesCount += response.getFileCount();
                        historyDialogHandler.setFileCount(filesCount);
                        historyDialogHandler.messageListFormatting(
                                historyData,
                                account,
                                Opponents.getOpponent().getLogin()
                        );
                        historyData.clear();
                        filesCount = 0;
                    }

                    @Override
                    public void onSuccess(GetDataResponse response) {
                        // Same decision as the group variant, using the one-to-one response
                        // counts.
                        int messagesDisplayed = ((ChatMessagesAdapter) mListView.getAdapter()).getMessageItemsCount();
                        int messageCount;
                        if(response.isEncrypted()) {
                            messageCount = response.getEncryptedMessagesCount();
                        } else {
                            messageCount = response.getMessagesCount();
                        }
                        if (messageCount > messagesDisplayed || response.getPeriod().equals("last") || response.getPeriod().equals("all")) {
                            activity.chatUpdater.updateMessages();
                            int lastMessage = mListView.getAdapter().getCount();
                            for (int i = 0; i < lastMessage; i++){
                                SMessage firstListItem = (SMessage) mListView.getAdapter().getItem(i);
                                if(firstListItem.getId() == listPositionId) {
                                    scrollPosition = i;
                                    break;
                                }
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                            if(activity.isScrollPending()){
                                // Unlike the group variant, this path sets the list to always
                                // scroll to the bottom before moving to the last item.
                                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                mListView.smoothScrollToPosition(lastMessage > 0 ? lastMessage - 1 : 0);
                                activity.setPendingScroll(false);
                            } else   {
                                scrollTo();
                            }
                        } else {
                            // Not enough new messages in this window, so the next wider period is
                            // requested.
                            getHistoryMessages();
                        }
                    }

                    @Override
                    public void onError(GetDataResponse response) {
                        // The spinner stops, and the next pull continues from the already advanced
                        // period.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
        Log.d(TAG, "getHistoryMessages period:[" + HISTORY_PERIODS.get(currentPeriod) + "]");
        getDataRequest.execute(app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
    }

    public void getHistoryMessages() {
        Log.d(TAG, "getHistoryMessages period:[" + currentPeriod + "], pos:" + listPositionId);
        // Every period has been requested: stop the spinner and turn off the pull gesture.
        if (currentPeriod >= HISTORY_PERIODS.size()) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
        } else {
            if (MainActivity.isGroupDialog()) {
                requestHistoryGroupChain();
            } else {
                requestHistoryChain();
            }
            // Advanced after sending; the response callbacks arrive later and see the new value.
            currentPeriod++;
        }
        // After the request for "all" at index 7, currentPeriod becomes 8, so the gesture is
        // disabled immediately rather than on the next pull.
        if (currentPeriod >= HISTORY_PERIODS.size()) {
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    private void initUI() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.myRefresh);
        mListView = (ListView) activity.findViewById(R.id.list);
    }

    private void initListeners() {
        mSwipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A fresh pull starting from index 0 skips "last" and begins at "day"; if a refresh is
            // already shown, the period is left unchanged.
            if (!mSwipeRefreshLayout.isRefreshing()) {
                if (currentPeriod == 0) {
                    currentPeriod = 1;
                }
                mSwipeRefreshLayout.setRefreshing(true);
            }
            // Remembers the item at position 1, which requires at least two items; with fewer, the
            // previous listPositionId stays.
            if (mListView.getAdapter().getCount() > 1) {
                SMessage firstListItem = (SMessage) mListView.getAdapter().getItem(1);
                Log.d("ScrollPosition", "Scroll Visible ITEM ID:" + firstListItem.getId() + " " + firstListItem.getMessage() + " " + firstListItem.getDatetime());
                listPositionId = firstListItem.getId();
            }
            // Runs on every pull, whether or not a refresh was already showing.
            getHistoryMessages();
        }
    };

}
