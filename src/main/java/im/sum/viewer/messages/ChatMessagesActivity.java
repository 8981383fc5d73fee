/*
 * Shows one chat, either one-to-one or group, as a message list, and hands most of the work to
 * helper component objects built in onCreate, each given this activity. Intent extras choose the
 * account, the chat and the crypto mode. They are stored in static fields of MainActivity and in
 * the current account's opponents, which isCryptoChat and the components read back. onCreate
 * applies the intent, builds displayList and its adapter, registers receivers and then checks
 * crypto permission; onStart applies the intent again. onDestroy trims the chat's message buffers
 * and unregisters the receivers that onCreate registered.
 */
package im.sum.viewer.messages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.TabsAdapter;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.KeyExistRequest;
import im.sum.data_types.api.security.KeyExistResponse;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.static_data.AppState;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.store.db.PathDAO;
import im.sum.store.db.PathDAOFactory;
import im.sum.utils.Log;
import im.sum.utils.Timer;
import im.sum.viewer.dialogs.YesNoDialog;
import im.sum.viewer.dialogs.activity.OkDialog;
import im.sum.viewer.list_adapters.ChatMessagesAdapter;
import im.sum.viewer.list_adapters.GroupContactsAdapter;
import im.sum.viewer.messages.chatcomponents.brodcastreceivers.BroadcastReceiversComponents;
import im.sum.viewer.messages.chatcomponents.files.FileComponents;
import im.sum.viewer.messages.chatcomponents.history.HistoryComponents;
import im.sum.viewer.messages.chatcomponents.messages.ChatMessagesActivityHolder;
import im.sum.viewer.messages.chatcomponents.messages.ChatUpdater;
import im.sum.viewer.messages.chatcomponents.messages.ItemMenuComponent;
import im.sum.viewer.messages.chatcomponents.messages.MessagesComponents;
import im.sum.viewer.messages.chatcomponents.panel.TopPanelComponents;
import im.sum.viewer.messages.chatcomponents.slider.RightSliderComponents;
import im.sum.viewer.settings.keysetup.KeySetupActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility")
public class ChatMessagesActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    public static final String TAG = ChatMessagesActivity.class.getSimpleName();
    /**
     * Stays true until the first onPause; isScrollPending reports it and setPendingScroll
     * overwrites it.
     */
    private boolean isFirstTimeOpen = true;
    /**
     * Static, so one list is shared by every instance of this activity.
     */
    public static ArrayList<Map<String, Object>> imageItemList = new ArrayList<Map<String, Object>>();
    public static String ATTRIBUTE_ITEM_NAME_POSITION = "position";
    public static String ATTRIBUTE_ITEM_PATH_IMAGE = "image";
    public ChatMessagesAdapter adapter;
    public GroupContactsAdapter adapterGroup;
    public ArrayList<String> contactsList = new ArrayList<String>();
    public PathDAO pathDAO;
    public Contact currentOpponent;
    public BroadcastReceiversComponents broadcastReceiversComponents;
    /**
     * This field is public and is not read inside this class.
     */
    public boolean isShowOnlyFewMessagesEnabled;
    public HistoryComponents historyComponents;
    public FileComponents fileComponents;
    public TopPanelComponents topPanelComponents;
    public LinearLayout groupNameLl;
    public ChatUpdater chatUpdater;
    public MessagesComponents messagesComponents;
    public RightSliderComponents rightSliderComponents;
    public ListView mList;
    public FrameLayout mFlAccountButton;
    public FrameLayout mFlCurrentAccount;
    public ImageView mIvAccountLetter;
    private SUMApplication app = SUMApplication.app();
    /**
     * Static flag shared across instances and read through the static accessors below.
     */
    private static boolean isHistoryDisabled;
    private ItemMenuComponent itemMenuComponent;
    /**
     * Backing list of the message adapter. The adapter holds this same list object, so add to it
     * or clear it and then call notifyDataSetChanged.
     */
    private List<SMessage> displayList;// вывод в лист
    /**
     * 0 for a plain chat, 1 for a group, 2 for a crypto chat. It is set at the end of onCreate and
     * sent by onBackPressed.
     */
    private int dialogType;
    /**
     * Remembers which intent already launched the key setup screen. The check is by reference, so
     * one intent handled in both onCreate and onStart opens that screen only once.
     */
    private Intent keySetupShownFor;

    public static boolean isHistoryDisabled() {
        return isHistoryDisabled;
    }

    public static void setHistoryDisabled(boolean isHistoryDisabled) {
        ChatMessagesActivity.isHistoryDisabled = isHistoryDisabled;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        // Registers this instance before the components below are built.
        ChatMessagesActivityHolder.setCurrentActivity(this);

        Timer timer = new Timer();
        timer.start();
        Log.d(TAG, "onCreate");

        // The intent is applied before the components exist and before displayList is created. If
        // the contact is missing, onBackPressed runs here while dialogType is still 0.
        handleIntent(getIntent());

        displayList = new ArrayList<SMessage>();


        // Created before the components, which receive this activity and can reach pathDAO through
        // it.
        pathDAO = PathDAOFactory.create(this);

        rightSliderComponents = new RightSliderComponents(this);
        fileComponents = new FileComponents(this);
        historyComponents = new HistoryComponents(this);
        messagesComponents = new MessagesComponents(this);
        broadcastReceiversComponents = new BroadcastReceiversComponents(this);
        chatUpdater = new ChatUpdater(this);
        itemMenuComponent = new ItemMenuComponent(this);
        topPanelComponents = new TopPanelComponents(this);

        mFlAccountButton = (FrameLayout) findViewById(R.id.toolbar_layout);
        groupNameLl = (LinearLayout) findViewById(R.id.toolbar_opponent_layout);
        mFlCurrentAccount = (FrameLayout) findViewById(R.id.toolbar_layout);
        mIvAccountLetter = (ImageView) findViewById(R.id.iv_current_acc_letter);

        mList = (ListView) findViewById(R.id.list);
        mList.setCacheColorHint(Color.TRANSPARENT);
        mList.setOnItemClickListener(this);
        // The adapter wraps displayList itself, not a copy, so showNow and onDestroy change what
        // it shows.
        adapter = new ChatMessagesAdapter(this, displayList);
        // Padding computes to 0 px: 0 * density + 0.5 truncates to 0.
        initializePadding();
        mList.setAdapter(getAdapter());
        mList.setOnCreateContextMenuListener(this);
        mList.setFocusable(false);
        mList.setFocusableInTouchMode(false);
        mList.setSmoothScrollbarEnabled(true);
        registerForContextMenu(mList);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The group member adapter shares contactsList and the slider's list view, and is attached
        // to that view on the next line.
        adapterGroup = new GroupContactsAdapter(this, R.layout.chat_group_list_step, contactsList, rightSliderComponents.getmGroupList());
        rightSliderComponents.getmGroupList().setAdapter(adapterGroup);
        // Receivers are registered only after the adapters exist; onDestroy unregisters them.
        broadcastReceiversComponents.registerReceivers();

        checkCryptoPermission();


        Log.d(TAG, "onCreate");
        timer.stop();
        Log.d("ChatMessagesActivityTIMER", "ChatTimer Create:" + timer.toString());

        // Decided after handleIntent has set the group flag and the opponent. A group chat takes
        // precedence over crypto.
        if (MainActivity.isGroupDialog()) {
            dialogType = 1;
        } else if (isCryptoChat()) {
            dialogType = 2;
        } else dialogType = 0;

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart " + isCryptoChat() + " " + AppState.getSendCode() + " " + MainActivity.isCryptoModeEnabled);
        // Reapplies the extras of the current intent. On first launch they are therefore applied
        // twice: once in onCreate and once here.
        handleIntent(this.getIntent());
        topPanelComponents.mDiaplayCryptoParams();
    }

    private void handleIntent(Intent intent) {
        Log.d(TAG, "handleIntent: " + intent);

        if (intent != null) {
            // accountNum is applied only when it lies in 1..the number of current accounts. The
            // default -1, zero and larger values are ignored.
            if (intent.hasExtra("accountNum")) {
                int accountNum = intent.getIntExtra("accountNum", -1);
                if (accountNum > 0 && accountNum <= SUMApplication.app().getAccountManager().getCurrentAccountsListSize()) {
                    SUMApplication.app().getAccountManager().setCurrentAccount(accountNum);
                }
            }

            // Read before "name" because the name branch below uses the group flag to decide
            // whether the name is a group or a contact.
            if (intent.hasExtra("hasGroup")) {
                MainActivity.setGroupDialog(intent.getBooleanExtra("hasGroup", false));
            }

            if (intent.hasExtra("name")) {
                String username = intent.getStringExtra("name");

                MainActivity.setContactsLogin(username);
                SUMApplication.app().getAccountManager().getCurrentAccount().getOpponents().setCurrentOpponent(username);
                // For a group, the nick becomes the room name only when the group is found.
                // Otherwise the previous nick is kept.
                if (MainActivity.isGroupDialog()) {
                    GroupData group = getCurrentAccount().getGroup(username);
                    if (group != null) {
                        MainActivity.setContactsNick(MainActivity.isGroupDialog() ? group.getRoomName() : username);
                    }
                } else {
                    // Looked up by the login just stored, which is the same username.
                    currentOpponent = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(MainActivity.getContactsLogin());

                    if (currentOpponent == null) {
                        // An unknown contact leaves the chat and skips the crypto extras below.
                        onBackPressed();
                        return;
                    }

                    // A second nickname is used only if it is longer than one character, so a
                    // one-letter nickname falls back to the user name.
                    if (currentOpponent.getNickname2() != null && currentOpponent.getNickname2().length() > 1) {
                        MainActivity.setContactsNick(currentOpponent.getNickname2());
                    } else {
                        MainActivity.setContactsNick(currentOpponent.getUserName());
                    }
                }
            }


            if (intent.hasExtra("isCryptoModeEnabled")) {
                Bundle extras = intent.getExtras();
                String username = extras.getString("name");
                Log.d(TAG, "username: " + username);
                try {
                    MainActivity.isCryptoModeEnabled = extras.getBoolean("isCryptoModeEnabled");
                    // Any exception is logged and dropped, for example when the current account
                    // has no current opponent. The MainActivity flag may already be set by then.
                    SUMApplication.app().getAccountManager().getCurrentAccount().getOpponents().getCurrentOpponent().setCryptoModeEnabled(extras.getBoolean("isCryptoModeEnabled"));
                } catch (Exception e) {
                    Log.d(TAG, "exception: " + e);
                }
                // The key setup screen opens only when crypto mode is on and the current account's
                // key is not verified.
                if (app.getAccountManager().getCurrentAccount() != null && !app.getAccountManager().getCurrentAccount().isKeyVerified()) {
                    if (MainActivity.isCryptoModeEnabled && keySetupShownFor != intent) {
                        keySetupShownFor = intent;
                        Intent intentKeySetup = new Intent(this, KeySetupActivity.class);
                        startActivity(intentKeySetup);
                    }
                }
            }


        }

    }


    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
        // onStart applies getIntent() again, so it must be this intent from now on
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The account switch is checked here with chooseAccount, unlike handleIntent, which
            // only checks the range.
            if (extras.containsKey("accountNum")) {
                // When the switch is refused, the activity finishes and no extras are applied.
                if (!chooseAccount(extras.getInt("accountNum"))) {
                    finish();
                    return;
                }
                app.getAccountManager().setCurrentAccount(extras.getInt("accountNum"));
            }

            if (extras.containsKey("name")) {
                // hasGroup is honoured only together with name; without name the group flag is
                // left as it was.
                if (extras.containsKey("hasGroup")) {
                    MainActivity.setGroupDialog(extras.getBoolean("hasGroup"));
                }

                if (!MainActivity.isGroupDialog()) {
                    // Here the opponent is set through the static Opponents holder. Its crypto
                    // mode is changed only when the extra is present, and exceptions are ignored.
                    if (extras.containsKey("isCryptoModeEnabled")) {
                        Opponents.setOpponent(extras.getString("name"));
                        try {
                            Opponents.getOpponent().setCryptoModeEnabled(extras.getBoolean("isCryptoModeEnabled"));
                            MainActivity.isCryptoModeEnabled = extras.getBoolean("isCryptoModeEnabled");
                        } catch (Exception e) {
                        }
                    }
                    currentOpponent = app.getAccountManager().getCurrentAccount().getContact(extras.getString("name"));
                    if (currentOpponent == null) {
                        // Unlike handleIntent, there is no return here, but the else branch makes
                        // sure nothing more is applied.
                        onBackPressed();
                    } else {
                        MainActivity.setContactsLogin(extras.getString("name"));
                        if (currentOpponent.getNickname2() != null && currentOpponent.getNickname2().length() > 1) {
                            MainActivity.setContactsNick(currentOpponent.getNickname2());
                        } else {
                            MainActivity.setContactsNick(currentOpponent.getUserName());
                        }

                        if (getCurrentOpponent() != null)
                            getCurrentOpponent().setLogin(extras.getString("name"));

                        // getBoolean returns false when the extra is absent, so key setup opens
                        // only when crypto mode is asked for explicitly and the key is not
                        // verified.
                        if (app.getAccountManager().getCurrentAccount() != null && extras.getBoolean("isCryptoModeEnabled")) {
                            if (!app.getAccountManager().getCurrentAccount().isKeyVerified()) {
                                Intent intentKeySetup = new Intent(this, KeySetupActivity.class);
                                startActivity(intentKeySetup);
                            }
                        }
                    }
                } else {
                    if (extras.getString("name") != null) {
                        MainActivity.setContactsLogin(extras.getString("name"));

                        // A group name that does not match a group of the current account finishes
                        // the activity.
                        GroupData group = app.getAccountManager().getCurrentAccount().getGroup(MainActivity.getContactsLogin());
                        if (group != null) {
                            MainActivity.setContactsNick(group.getRoomName());
                        } else {
                            finish();
                        }
                    }
                }
            }
        } else {
            Log.i(TAG, "extras or getCurrentOpponent() == null!!!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Clears the added flag on every buffered crypto message for this login, so the messages
        // can be added again on the next open.
        if (Opponents.getOpponent() != null) {
            List<SMessage> messages = app.getAccountManager().getCurrentAccount().getAllMessagesCryptoBuffer().getSomeMessagesBuffer(MainActivity.getContactsLogin(), true);
            for (SMessage mess : messages) {
                mess.setAdded(false);
            }
        }

        Account account = getCurrentAccount();

        // Each buffer is trimmed for this login, then both message lists are emptied and the
        // adapter is refreshed.
        if (account != null && MainActivity.getContactsLogin() != null) {
            account.getAllMessagesBuffer().cutToBorder(MainActivity.getContactsLogin());
            account.getAllMessagesCryptoBuffer().cutToBorder(MainActivity.getContactsLogin());
            displayList.clear();
            chatUpdater.getMessageList().clear();
            getAdapter().notifyDataSetChanged();
        }
        broadcastReceiversComponents.unRegisterReceivers();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Result code 2 is set on every stop.
        setResult(2);

        super.onStop();
        Log.d("ChatTest1", "onStop()");

        // Only the adapter notifier is removed here; the other receivers stay registered until
        // onDestroy.
        broadcastReceiversComponents.unresterAdapterNotifier();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Gives ChatUpdater a pause signal that matches onResumeChat in onResume.
        chatUpdater.onPause();
        isFirstTimeOpen = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + MainActivity.getContactsLogin() + " " + Opponents.getOpponent());
        chatUpdater.onResumeChat();
        // The calls stripe is redrawn on each resume for the current chat type.
        rightSliderComponents.invalidateCallsStripe(MainActivity.isGroupDialog());
    }

    public void checkForFakePin() {
        // In a crypto chat an activated fake PIN closes the chat. Other chats leave the check to
        // the right slider.
        if (isCryptoChat()) {
            if (getCurrentAccount().isFakeActivated()) {
                onBackPressed();
            }
        } else {
            rightSliderComponents.checkFakePin();
        }
    }

    /**
     * Runs only for a one-to-one chat with a known opponent and contact. It first copies the
     * contact's public key to the opponent.
     */
    private void checkCryptoPermission() {
        final Account account = getCurrentAccount();
        final Opponents.Opponent opponent = getCurrentOpponent();
        if (!MainActivity.isGroupDialog() && opponent != null) {
            final Contact contact = account.getContact(MainActivity.getContactsLogin());
            if (contact != null) {
                opponent.setPublicKey(contact.getPublickey());
                Log.d("checkCryptoPermission", "contact.getCryptState()=" + contact.getCryptState());

                // The opponent asks for crypto but the contact has it disabled. Yes turns crypto
                // off for the opponent and relaunches this activity with CLEAR_TOP as a plain
                // chat. No blocks typing and file sending and shows the status message instead.
                if ((opponent.isCryptoModeEnabled() && contact.getCryptState() == Contact.CryptoState.DISABLE)) {
                    YesNoDialog cryptoDisableDialog = new YesNoDialog(ChatMessagesActivity.this, getString(R.string.encryption_title), getString(R.string.doalog_encrytption_by), new Runnable() {
                        @Override
                        public void run() {
                            if (opponent != null) {
                                opponent.setCryptoModeEnabled(false);
                            }

                            Intent intent = new Intent(ChatMessagesActivity.this, ChatMessagesActivity.class);
                            intent.putExtra("name", contact.getUserName());
                            Log.d("Chat1", contact.getUserName());
                            intent.putExtra("status_message", contact.getStatusMessage());

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ChatMessagesActivity.this.startActivity(intent);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            messagesComponents.setEditFieldEnabled(false);
                            fileComponents.setSendFileEnabled(false);
                            topPanelComponents.statusMessageShow();
                        }
                    });
                    cryptoDisableDialog.show();
                } else {
                    // Otherwise the auth server is asked about keys, and the reply decides whether
                    // crypto sending is allowed.
                    KeyExistRequest request = new KeyExistRequest();
                    request.setCallBack(new AbstractInvoker<KeyExistResponse>() {
                        @Override
                        public void onSuccess(KeyExistResponse response) {
                            account.getCryptParams().saveAccountCryptoParams(account, response);
                            // Read-only is the inverse of the response's enable flag, so a
                            // disabled response makes the crypto params read-only.
                            getCurrentAccount().getCryptParams().setReadOnly(!response.isEnable());
                            // The UI is touched only while the activity is not finishing, because
                            // the response arrives asynchronously.
                            if (!ChatMessagesActivity.this.isFinishing()) {
                                if (opponent.isCryptoModeEnabled() && account != null && account.getCryptParams().isReadOnly()) {
                                    messagesComponents.setEditFieldEnabled(false);
                                    fileComponents.setSendFileEnabled(false);
                                    topPanelComponents.statusMessageShow();
                                    Log.d("checkCryptoPermission", "is inside Crypto disabler");
                                    // When sending is blocked and no purchase is available, a
                                    // dialog explains that the subscription is invalid.
                                    if (!response.isPurchaseAvailable()) {
                                        startActivity(OkDialog.newInstance(ChatMessagesActivity.this, getString(R.string.encryption_title), getString(R.string.error_subscription_invalid_text)));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onResponseTimeOut(AbstractJMessage request) {
                            super.onResponseTimeOut(request);
                            // Each timeout resends the same request with this same callback, so it
                            // retries until a response arrives.
                            request.execute(account.getConnections().getAuthClient());
                        }
                    });
                    request.execute(account.getConnections().getAuthClient());
                }
            }
        }
    }

    /**
     * One-to-one: true only when the account key is verified and an opponent exists with crypto
     * mode on. Group: true only when the group exists and is encrypted.
     */
    public boolean isCryptoChat() {
        if (!MainActivity.isGroupDialog()) {
            return !(!getCurrentAccount().isKeyVerified() || getCurrentOpponent() == null || !getCurrentOpponent().isCryptoModeEnabled());
        } else {
            GroupData group = getCurrentAccount().getGroup(MainActivity.getContactsLogin());
            return !(group == null || !group.isEncrypted());
        }
    }

    /**
     * Finishes this instance and starts a fresh one with an intent that has no extras.
     * handleIntent then changes nothing, and the chat stays as the static state left it.
     */
    public void onRestartMy() {
        super.onRestart();
        finish();    //будет полностью остановлена
        Intent i = new Intent(this, ChatMessagesActivity.class);
        startActivity(i);        //будет запущена заново
    }

    public void onClickSendMessage(View view) {
        // Sends the current text of the edit field through the components' message queue.
        messagesComponents.sendMessageRequest(messagesComponents.getTextFiledString(), messagesComponents.messageQueueControl);
    }

    /**
     * Appends the message to both the updater's list and displayList so that the two lists stay in
     * step, then refreshes the list.
     */
    public void showNow(SMessage mMessItem) {
        chatUpdater.getMessageList().add(mMessItem);
        displayList.add(mMessItem);
        getAdapter().notifyDataSetChanged();
    }

    public void createImageItemList(List<SMessage> displayList) {
        messagesComponents.createImageItemList(displayList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fileComponents.onActivityResult(requestCode, resultCode, data);
    }


    private void initializePadding() {
        float scale = this.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (0 * scale + 0.5f);
        mList.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu info is cast to AdapterContextMenuInfo, which a ListView supplies for its rows.
        itemMenuComponent.createItemMenuContext(menu, (AdapterView.AdapterContextMenuInfo) menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The result comes from the item menu component; the result of the super call is ignored.
        return itemMenuComponent.menuItemSelected(item);
    }

    public ChatMessagesAdapter getAdapter() {
        return adapter;
    }

    public PathDAO getPathDAO() {
        return pathDAO;
    }

    public List<SMessage> getDisplayList() {
        return displayList;
    }

    /**
     * Returns false only when there are several accounts, the target is not the current account
     * with a PIN set, some account has a PIN, and the target has none. Example: current A has no
     * PIN, B has a PIN, target A → false.
     */
    private boolean chooseAccount(int accountNum) {
        Account accountToSwitch = SUMApplication.app().getAccountManager().getAccount(accountNum);
        // Together the three clauses reduce to: more than one account, and not (the target is the
        // current account and it has a PIN).
        if (!(getCurrentAccount() == accountToSwitch && SUMApplication.app().getAccountManager().getAllAccounts().size() == 1) &&
                !(getCurrentAccount() == accountToSwitch && SUMApplication.app().getAccountManager().getAllAccounts().size() > 1 && getCurrentAccount().isAppPinCodeStatus())
                && SUMApplication.app().getAccountManager().getAllAccounts().size() > 1) {
            Iterator<Account> iterator = SUMApplication.app().getAccountManager().getAllAccounts().iterator();
            while (iterator.hasNext()) {
                Account account = iterator.next();
                if (account.isAppPinCodeStatus()) {
                    if (!accountToSwitch.isAppPinCodeStatus()) {
                        return false;
                    }
                }
            }
            return true;
        }
        // A single account, or switching to the current account when it has a PIN, is always
        // allowed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the back and brings MainActivity up with CLEAR_TOP instead of
        // finishing this activity in the usual way.
        moveTaskToBack(false);
        Intent intentHome = new Intent(this, MainActivity.class);
        intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentHome);

        // Broadcasts that MainActivity should select the messages tab, along with the chat type.
        Intent intentToChangeTab = new Intent("im.sum.chat.MainActivity.setTabMessages");
        intentToChangeTab.putExtra("selected_tab_arg", TabsAdapter.TABS.MESSAGES.getPosition());
        intentToChangeTab.putExtra("dialog_type_arg", dialogType);
        ChatMessagesActivity.this.getApplicationContext().sendBroadcast(intentToChangeTab);
        Log.d("ChatMessagesActivity", "set the message to change tab (broadcast)");
    }

    public ChatUpdater getChatUpdater() {
        return chatUpdater;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String message = displayList.get(position).getMessage();
        String messageLower = message.toLowerCase();
        if (StringUtils.isUrl(messageLower)) {
            ArrayList<String> links = StringUtils.pullLinks(message);
            if (links.size() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = links.get(0);
                if (url.toLowerCase().startsWith("http")) {
                    url = "http" + url.substring(4, url.length());
                } else {
                    url = "http://" + url;
                }
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        } else {
            // A non-link message from one fixed login that equals the update notice opens the
            // app's store listing.
            if ("SafeUM".contentEquals(getCurrentOpponent().getLogin()) && message.contentEquals(StaticData.needToUpdateTextMessage)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.safeum.android"));
                startActivity(i);
            }
        }

    }

    /**
     * True until the first pause or until setPendingScroll sets it otherwise.
     */
    public boolean isScrollPending() {
        return isFirstTimeOpen;
    }

    public void setPendingScroll(boolean pendingScroll) {
        this.isFirstTimeOpen = pendingScroll;
    }
}
