/*
 * Builds the main screen in onCreate, then keeps it in step with the current account by refilling
 * shared static lists and telling adapters and fragments to redraw. Data arrives through the
 * broadcasts registered in onCreate, through intents carrying an account number or tab position,
 * and through onResume. Each path ends in the same update methods, and those methods do nothing
 * when there is no current account. An account switch goes through mChangeAccountInformer, which
 * reloads the lists and calls each attached fragment that implements AccountChangeListener. The
 * contacts waiter view is shared with other code through StaticData.
 */
package im.sum.chat;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Optional;

import net.hockeyapp.android.FeedbackManager;

import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.GroupData;
import im.sum.data_types.MessagesItem;
import im.sum.data_types.SMessage;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.permissions.PermissionHelper;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.synchronization.PhoneBookIntentService;
import im.sum.utils.Log;
import im.sum.viewer.calls.CallsHistoryFragment;
import im.sum.viewer.contacts.AddContactsClearer;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.list_adapters.MultiAccountAdapter;
import im.sum.viewer.messages.MessagesFragment;
import im.sum.viewer.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The main screen: four tabs (contacts, messages, calls, settings) over a pager, a stripe with the
 * other signed-in accounts, and the lists the tabs show. It also holds the state of the chat that
 * is being opened.
 */
public class MainActivity extends BaseActivity {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Each action is added to the filter in registerReceivers and matched with equals in
     * onReceive, so a new action needs both places.
     */
    private static final String ACTION_UPDATE_CONTACTS = "im.sum.chat.MainActivity.UpdateContacts";
    private static final String ACTION_UPDATE_MESSAGES = "im.sum.chat.MainActivity.UpdateMessages";
    private static final String ACTION_UPDATE_CALLS = "im.sum.chat.MainActivity.UpdateCalls";
    private static final String ACTION_SET_TAB_MESSAGES = "im.sum.chat.MainActivity.setTabMessages";
    private static final String ACTION_MY_STATUS_UPDATED = "im.sum.chat.MainActivity.GET_MY_CONNECTION_STATUS_UPDATED";
    private static final String ACTION_ACCOUNT_BUTTON = "BROADCAST_ACTION_ACCOUNT_LL_ENABLED";
    private static final String ACTION_ACCOUNT_LIST = "update.account.list.items";

    /**
     * Lists behind the tab adapters; they are changed in place on the UI thread.
     */
    public static List<ContactsItem> rowContactsItems = new ArrayList<>();
    /**
     * updateMessagesLists replaces the contents of this list and the two below rather than
     * reassigning them, so adapters holding these instances see the new rows.
     */
    public static List<MessagesItem> rowMessagesItems = new ArrayList<>();
    public static List<MessagesItem> rowMessagesItemsCrypto = new ArrayList<>();
    public static List<MessagesItem> rowMessagesItemsGroups = new ArrayList<>();

    /**
     * Icons of the four tabs, in tab order.
     */
    public static final List<Tab> tab = new ArrayList<>();

    // State of the chat being opened.
    public static boolean isCryptoModeEnabled;
    public static boolean isContactEnrypted;
    public static boolean isKeySet;
    public static String contactsType = "";
    public static String contactsStatusMessage;
    public static String contactsPhoneNumber;
    public static Drawable contactsAvatar;
    /**
     * These are reached only through the static getters and setters below. This class never reads
     * them itself.
     */
    private static String contactsLogin;
    private static String contactsNick;
    private static boolean groupDialog;

    private TabHost tabHost;
    private TabsAdapter tabsAdapter;
    private ListView lvAccountItems;
    private MultiAccountAdapter multiAccountAdapter;
    private View accountButton;
    private TextView tvCurrentAccount;
    private CircularProgressView contactsWaiter;
    /**
     * Set to true by the first non-empty contact list or the first contacts broadcast, and never
     * set back to false in this instance. It decides whether the waiter is shown and whether the
     * contact list view is made visible.
     */
    private boolean contactsLoaded;
    private AddContactsClearer addContactsClearer;
    /**
     * Filled in onAttachFragment with each attached fragment that implements the interface, and
     * emptied in onDestroy.
     */
    private final List<AccountChangeListener> accountChangeListeners = new ArrayList<>();
    private BroadcastReceiver receiver;

    /**
     * Holds two drawable resource ids for one tab icon, returned as the active image and the
     * passive image.
     */
    public static class Tab {
        private final int active;
        private final int passive;

        Tab(int active, int passive) {
            this.active = active;
            this.passive = passive;
        }

        public int getCurrentTabImageActive() {
            return active;
        }

        public int getCurrentTabImagePassive() {
            return passive;
        }
    }

    public static Intent getMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above a running instance of this screen in
        // the task, so the user lands back on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static String getContactsLogin() {
        return contactsLogin;
    }

    public static void setContactsLogin(String login) {
        contactsLogin = login;
    }

    public static String getContactsNick() {
        return contactsNick;
    }

    public static void setContactsNick(String nick) {
        contactsNick = nick;
    }

    public static boolean isGroupDialog() {
        return groupDialog;
    }

    public static void setGroupDialog(boolean isGroup) {
        groupDialog = isGroup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reached only after a login: pushes now open chats rather than the login screen.
        SUMApplication.app().setIsLogged(true);
        setContentView(R.layout.activity_main);

        contactsWaiter = (CircularProgressView) findViewById(R.id.contacts_waiter);
        // Shared so other code can reach the waiter. onDestroy clears the reference only while it
        // still points to this view, so a newer instance's view is left in place.
        StaticData.mainViews.mFlContactsWaiter = contactsWaiter;
        lvAccountItems = (ListView) findViewById(R.id.lv_account_items);
        tvCurrentAccount = (TextView) findViewById(R.id.tv_current_account);
        accountButton = findViewById(R.id.ll_account_button);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before any tab can be added.
        tabHost.setup();
        ViewPager viewPager = (ViewPager) findViewById(R.id.main_pager);
        tabsAdapter = new TabsAdapter(this, tabHost, viewPager);
        // The icon list stays empty while the tabs are added, because TabsAdapter styles all four
        // tabs on every change once the list is filled.
        tab.clear();
        addTab("contacts", R.string.tab_contacts, ContactsFragment.class);
        addTab("messages", R.string.tab_messages, MessagesFragment.class);
        addTab("calls", R.string.tab_calls, CallsHistoryFragment.class);
        addTab("settings", R.string.tab_settings, SettingsFragment.class);
        tab.add(new Tab(R.drawable.avatar_in_person, R.drawable.ic_no_avatar));
        tab.add(new Tab(R.drawable.ic_show_history, R.drawable.ic_hide_history));
        tab.add(new Tab(R.drawable.ic_call, R.drawable.ic_call_01));
        tab.add(new Tab(R.drawable.ic_more24dp, R.drawable.ic_more24dp_inactive));
        // Called once the icons are in place, so the tabs get their first styling for the initial
        // selection.
        tabsAdapter.onTabChanged(null);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Changing pages changes whether the contacts tab is active, and that decides
                // whether the waiter shows.
                updateContactsWaiter();
            }
        });

        multiAccountAdapter = new MultiAccountAdapter(this, lvAccountItems, tabsAdapter);
        lvAccountItems.setAdapter(multiAccountAdapter);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lvAccountItems.getVisibility() == View.VISIBLE) {
                    mHideAccountsStripe();
                } else {
                    // The adapter shows the stripe only when there are other accounts.
                    multiAccountAdapter.notifyDataSetChanged();
                }
            }
        });

        // The receiver stays registered until onDestroy, so the lists also refresh while the
        // screen is paused or stopped.
        registerReceivers();
        // handleIntent may switch the account, which already refreshes every list. The three calls
        // below then refresh again for the same account.
        handleIntent(getIntent());
        updateContactsList();
        updateMessagesLists();
        updateAccountViews();

        // The local copy of the phone book and the upload after sign-up both read the device
        // contacts.
        if (PermissionHelper.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
            startService(PhoneBookIntentService.getIntent(this));
            // Sync starts only when contacts permission is granted and either the launching intent
            // asks for it or StaticData.isSynchronization is set.
            if (getIntent().getBooleanExtra("Synchronization", false) || StaticData.isSynchronization) {
                startService(StartSyncIntentService.getIntent(this));
            }
        }
    }

    private void addTab(String tag, int title, Class<? extends Fragment> fragment) {
        // Inflated with the tab widget as parent so it gets fitting layout params, but not
        // attached, because the tab host attaches the indicator itself.
        View indicator = getLayoutInflater().inflate(R.layout.main_tab_indicator, tabHost.getTabWidget(), false);
        ((TextView) indicator.findViewById(R.id.tab_text)).setText(title);
        tabsAdapter.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), fragment, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * "accountNum" makes that account current, "SET_TAB" opens a tab by position.
     */
    private void handleIntent(Intent intent) {
        // Account numbers of 0 or less are ignored, so the default -1 means no switch. Example:
        // extra 2 while account 1 is current switches and reloads. Extra 2 while account 2 is
        // already current does nothing.
        int accountNum = intent.getIntExtra("accountNum", -1);
        Account current = getCurrentAccount();
        if (accountNum > 0 && SUMApplication.app().getAccountManager().getAccount(accountNum) != null
                && (current == null || current.getAccountNumber() != accountNum)) {
            SUMApplication.app().getAccountManager().setCurrentAccount(accountNum);
            mChangeAccountInformer();
        }
        int tabPosition = intent.getIntExtra("SET_TAB", -1);
        // Positions outside the TABS range, including the default -1, are ignored.
        if (tabPosition >= 0 && tabPosition < TabsAdapter.TABS.values().length) {
            tabsAdapter.selectTab(TabsAdapter.TABS.values()[tabPosition]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports entering the screen to the event controller with this activity, then reloads
        // every list so changes made while paused appear.
        EventController.getInstance().onEvent(EventType.ENTERING, Optional.of(this));
        SUMApplication.app().makeFuture();
        updateContactsList();
        updateMessagesLists();
        updateAccountViews();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AccountChangeListener) {
            accountChangeListeners.add((AccountChangeListener) fragment);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is always consumed, even when the contacts tab is not active or its view
        // does not exist yet.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Fragment fragment = tabsAdapter.getActiveFragment();
            if (fragment instanceof ContactsFragment && fragment.getView() != null) {
                ((ContactsFragment) fragment).onMenuKeyDown(keyCode);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes the account stripe; otherwise it clears the contact search and puts the app in
     * the background, leaving this screen as it is.
     */
    @Override
    public void onBackPressed() {
        if (lvAccountItems.getVisibility() == View.VISIBLE) {
            mHideAccountsStripe();
            return;
        }
        if (addContactsClearer != null) {
            addContactsClearer.clear();
        }
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate. A receiver left registered past onDestroy would
        // keep this activity referenced.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        accountChangeListeners.clear();
        if (StaticData.mainViews.mFlContactsWaiter == contactsWaiter) {
            StaticData.mainViews.mFlContactsWaiter = null;
        }
        super.onDestroy();
    }

    public void setAddContactsClearer(AddContactsClearer addContactsClearer) {
        this.addContactsClearer = addContactsClearer;
    }

    public void showFeedbackActivity() {
        FeedbackManager.register(this);
        FeedbackManager.showFeedbackActivity(this);
    }

    public void mHideAccountsStripe() {
        lvAccountItems.setVisibility(View.GONE);
    }

    /**
     * Reloads every tab for the account that has just been made current.
     */
    public void mChangeAccountInformer() {
        // The steps run in this order: clear the search, rebuild the lists for the new account,
        // notify the calls adapter and the fragments, redraw the header, close the stripe.
        // Fragments are called after the static lists are refilled, so they read the new account's
        // rows.
        Log.d(TAG, "account changed");
        if (addContactsClearer != null) {
            addContactsClearer.clear();
        }
        updateContactsList();
        updateMessagesLists();
        Account account = getCurrentAccount();
        if (account != null) {
            account.getCallsController().notifyAdapter();
        }
        for (AccountChangeListener listener : accountChangeListeners) {
            listener.onAccountChanged();
        }
        updateAccountViews();
        mHideAccountsStripe();
    }

    private void registerReceivers() {
        // One receiver handles every action. Because registerReceiver is called without a handler,
        // onReceive runs on the main thread, which keeps the UI-thread rule for the static lists.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "broadcast " + action);
                if (ACTION_UPDATE_CONTACTS.equals(action)) {
                    // A contacts broadcast counts as loaded even when the list is empty, so the
                    // waiter goes away for an account with no contacts.
                    contactsLoaded = true;
                    updateContactsList();
                    EventController.getInstance().onEvent(EventType.UPDATE_CONTACTS);
                } else if (ACTION_UPDATE_MESSAGES.equals(action)) {
                    updateMessagesLists();
                } else if (ACTION_UPDATE_CALLS.equals(action)) {
                    Account account = getCurrentAccount();
                    if (account != null) {
                        account.getCallsController().notifyAdapter();
                    }
                } else if (ACTION_SET_TAB_MESSAGES.equals(action)) {
                    // A missing extra gives 0, which opens the single chats.
                    showMessagesTab(intent.getIntExtra("dialog_type_arg", 0));
                } else if (ACTION_MY_STATUS_UPDATED.equals(action)) {
                    updateAccountViews();
                    // After redrawing its own header, the screen passes the status change on under
                    // a second action for other listeners.
                    sendBroadcast(new Intent("REFRESH_STATUS_IN_SETTING"));
                } else if (ACTION_ACCOUNT_BUTTON.equals(action)) {
                    // A missing extra means enabled. Disabling also closes an open stripe, so the
                    // stripe cannot stay shown without its button.
                    boolean enabled = intent.getBooleanExtra("llButton", true);
                    accountButton.setEnabled(enabled);
                    if (!enabled) {
                        mHideAccountsStripe();
                    }
                } else if (ACTION_ACCOUNT_LIST.equals(action)) {
                    updateAccountViews();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_CONTACTS);
        filter.addAction(ACTION_UPDATE_MESSAGES);
        filter.addAction(ACTION_UPDATE_CALLS);
        filter.addAction(ACTION_SET_TAB_MESSAGES);
        filter.addAction(ACTION_MY_STATUS_UPDATED);
        filter.addAction(ACTION_ACCOUNT_BUTTON);
        filter.addAction(ACTION_ACCOUNT_LIST);
        registerReceiver(receiver, filter);
    }

    /**
     * dialog_type_arg: 0 single chats, 1 groups, 2 encrypted chats.
     */
    private void showMessagesTab(int dialogType) {
        tabsAdapter.selectTab(TabsAdapter.TABS.MESSAGES);
        // The tab is always selected. The chat filter is applied only when the fragment found at
        // the MESSAGES position already has a view. Values other than 1 and 2 show all single
        // chats.
        Fragment fragment = tabsAdapter.getItem(TabsAdapter.TABS.MESSAGES.getPosition());
        if (fragment instanceof MessagesFragment && fragment.getView() != null) {
            MessagesFragment messages = (MessagesFragment) fragment;
            if (dialogType == 1) {
                messages.onClickDialogsGroup();
            } else if (dialogType == 2) {
                messages.onClickDialogsEncrypted();
            } else {
                messages.onClickDialogsAll();
            }
        }
    }

    private void updateContactsList() {
        Account account = getCurrentAccount();
        if (account == null) {
            return;
        }
        // Cleared and refilled in place so the adapter holding this list sees the new rows when
        // StaticData notifies it.
        rowContactsItems.clear();
        rowContactsItems.addAll(account.getContactsController().getDisplayList());
        if (!rowContactsItems.isEmpty()) {
            contactsLoaded = true;
        }
        StaticData.notifyAdapter();
        // The list view is made visible only once contacts have loaded. This method never hides
        // it.
        if (contactsLoaded && StaticData.mainViews.mFlMainContactLists != null) {
            StaticData.mainViews.mFlMainContactLists.setVisibility(View.VISIBLE);
        }
        updateContactsWaiter();
    }

    /**
     * The waiter shows on the contacts tab until the contact list has come.
     */
    private void updateContactsWaiter() {
        // Example: contacts not loaded while the messages tab is active gives false. The waiter
        // stays hidden until the user returns to the contacts tab.
        boolean show = !contactsLoaded && tabsAdapter.getActiveTab() == TabsAdapter.TABS.CONTACTS.getPosition();
        contactsWaiter.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one row per dialog from the account's message buffers: single chats, encrypted chats
     * and groups, newest first.
     */
    private void updateMessagesLists() {
        Account account = getCurrentAccount();
        if (account == null) {
            return;
        }
        // Keys found in the group buffer are skipped in both message loops, so a group chat
        // appears only in the group list, which is built from GroupData.
        Map<String, GroupData> groups = account.getGroupsBuffer();
        List<MessagesItem> single = new ArrayList<>();
        List<MessagesItem> crypto = new ArrayList<>();
        List<MessagesItem> groupItems = new ArrayList<>();
        for (Map.Entry<String, List<SMessage>> entry : account.getAllMessagesBuffer().getMap().entrySet()) {
            if (!groups.containsKey(entry.getKey())) {
                addDialog(single, account, entry.getKey(), entry.getValue(), false);
            }
        }
        for (Map.Entry<String, List<SMessage>> entry : account.getAllMessagesCryptoBuffer().getMap().entrySet()) {
            if (!groups.containsKey(entry.getKey())) {
                addDialog(crypto, account, entry.getKey(), entry.getValue(), true);
            }
        }
        for (GroupData group : groups.values()) {
            groupItems.add(groupItem(account, group));
        }
        // All three new lists are fully built before any shared list is touched, so each shared
        // list is empty only between its clear and its addAll.
        replace(rowMessagesItems, single);
        replace(rowMessagesItemsCrypto, crypto);
        replace(rowMessagesItemsGroups, groupItems);
        MessagesFragment.invalidateMessages();
    }

    private static void replace(List<MessagesItem> target, List<MessagesItem> items) {
        // Ordering comes from the natural order of MessagesItem.
        Collections.sort(items);
        target.clear();
        target.addAll(items);
    }

    /**
     * Dialogs without messages are left out.
     */
    private void addDialog(List<MessagesItem> list, Account account, String opponent, List<SMessage> messages, boolean encrypted) {
        SMessage last = lastMessage(messages);
        if (last == null) {
            return;
        }
        Contact contact = account.getContact(opponent);
        // A known contact's avatar comes first. Otherwise the avatar stored for that login is
        // used, and otherwise the small white default.
        Drawable avatar = contact != null ? contact.getAvatar() : Utils.getAvatarFromStorage(opponent);
        MessagesItem item = new MessagesItem(
                avatar != null ? avatar : Resources.Avatar.SMALL_WHITE,
                opponent,
                last.getMessage(),
                timeOf(last),
                Utils.getStatusImage(contact != null ? contact.getStatus() : null),
                unreadCount(messages, account),
                last.isFile() ? "file" : encrypted ? "encrypted" : "text",
                last.getDatetime(),
                null,
                contact != null ? contact.getDisplayName() : null);
        // Whether the row is marked encrypted depends on which buffer the dialog came from, not on
        // the message itself.
        item.setEncrypted(encrypted);
        item.setMessage(last.getMessage());
        list.add(item);
    }

    private MessagesItem groupItem(Account account, GroupData group) {
        // A group with no messages still gets a row, with empty text and time and the group's own
        // date as its sort time.
        List<SMessage> messages = group.getMessageBuffer(account);
        SMessage last = lastMessage(messages);
        String text = last != null && last.getMessage() != null ? last.getMessage() : "";
        MessagesItem item = new MessagesItem(
                Resources.Avatar.GROUP,
                group.getRoomID(),
                text,
                last != null ? timeOf(last) : "",
                0,
                unreadCount(messages, account),
                last != null && last.isFile() ? "file" : "text",
                last != null ? last.getDatetime() : String.valueOf(group.getDateTime()),
                group.getOwner(),
                group.getRoomName());
        item.setMessage(text);
        item.setGroupOwner(group.getOwner());
        item.setGroupEncrypted(group.isEncrypted());
        item.setGroupEnabled(group.isEnabled());
        item.setGroupMembers(group.getMembers().size());
        return item;
    }

    /**
     * The message with the latest time; null for an empty dialog.
     */
    private static SMessage lastMessage(List<SMessage> messages) {
        SMessage last = null;
        // Locks the list itself, as unreadCount does, so writers that lock the same list cannot
        // change it during the loop.
        synchronized (messages) {
            for (SMessage message : messages) {
                // Messages without a time are skipped. With >=, the later of two equal times wins.
                // Times are compared as strings, so their format must sort in time order.
                if (message.getDatetime() != null
                        && (last == null || message.getDatetime().compareTo(last.getDatetime()) >= 0)) {
                    last = message;
                }
            }
        }
        return last;
    }

    private static int unreadCount(List<SMessage> messages, Account account) {
        int count = 0;
        synchronized (messages) {
            for (SMessage message : messages) {
                // String.valueOf turns a null login into text, so equals does not throw. Messages
                // sent by the account itself never count as unread.
                if (!message.isReaded() && !String.valueOf(account.getLogin()).equals(message.getSender())) {
                    count++;
                }
            }
        }
        return count;
    }

    private static String timeOf(SMessage message) {
        try {
            // If the custom formatting throws, the raw time string is shown instead.
            return message.getCustomTimeDialog();
        } catch (RuntimeException e) {
            return message.getDatetime();
        }
    }

    private void updateAccountViews() {
        Account account = getCurrentAccount();
        if (account != null) {
            tvCurrentAccount.setText(account.getAccountLetter() + "  " + account.getLogin() + "  " + account.getStatusTranslated());
        }
        // The stripe's list is refreshed only while it is open. The account button refreshes it
        // again whenever it opens the stripe.
        if (lvAccountItems.getVisibility() == View.VISIBLE) {
            multiAccountAdapter.notifyDataSetChanged();
        }
    }
}
