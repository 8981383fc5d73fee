/*
 * Shows the current account's conversations in three lists (one-to-one, group and encrypted), with
 * one visible at a time, chosen by three toggle buttons that act as tabs. onCreateView stores the
 * list views in the shared StaticData.mainViews holder and builds adapters over MainActivity's
 * static row lists. It also wires tap and long-press handlers and registers two broadcast
 * receivers whose only job is to call invalidateMessages. A tap writes the selected contact or
 * group into MainActivity statics and Opponents before starting the chat screen, so those globals
 * must be set before that activity launches. A long press opens an action menu for audio call,
 * video call or deleting a conversation, and an active fake PIN hides the encrypted tab.
 */
package im.sum.viewer.messages;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.AccountChangeListener;
import im.sum.chat.InternetUtils;
import im.sum.chat.MainActivity;
import im.sum.data_types.ContactsAction;
import im.sum.data_types.GroupData;
import im.sum.data_types.MessagesItem;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.DialogDeleteRequest;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.YesNoDialog;
import im.sum.viewer.list_adapters.ContactMenuAdapter;
import im.sum.viewer.list_adapters.DialogAdapter;
import im.sum.viewer.list_adapters.DialogGroupAdapter;
import im.sum.viewer.settings.keysetup.KeySetupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AccountChangeListener so that switching accounts re-runs checkFakePin, which shows or
 * hides the encrypted tab for the new account.
 */
public class MessagesFragment extends Fragment implements AccountChangeListener {

    public final static String TAG = MessagesFragment.class.getSimpleName();
    /**
     * Tab toggles. The onClickDialogs methods keep the selected one checked and unclickable so a
     * second tap cannot uncheck it, and each check listener unchecks the other two.
     */
    ToggleButton tbtnSingleChat, tbtnGroupChat, tbtnEncrypted;
    /**
     * Container of the encrypted tab. checkFakePin sets it to GONE while a fake PIN is active and
     * to VISIBLE otherwise.
     */
    FrameLayout mFlSecureChat;
    /**
     * Both receivers are created in onCreateView and unregistered in onDestroy, and both only
     * refresh the three adapters.
     */
    BroadcastReceiver br_updateMessages;
    BroadcastReceiver brInvalidateCryptoMessagges;
    /**
     * Filled by populateContactActionsList. Its index order is the which value the long-press
     * menus switch on, so entries 0, 1 and 2 must stay audio call, video call and delete.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private List<ContactsAction> contactActionsList;
    /**
     * Menu entries for the reserved username checked in the long-press handlers. For that menu,
     * position 0 is handled as delete.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private List<ContactsAction> contactSafeUmActionsList;
    /**
     * Adapter handed to the action dialog when the long-pressed row's username equals the reserved
     * literal.
     */
    private ContactMenuAdapter mContactSafeUmActionsAdapter;
    /**
     * Adapter for every other contact. Its positions map to the three switch cases in both
     * long-press handlers.
     */
    private ContactMenuAdapter mContactsActionsAdapter;
    List < String > answer_in_words = new ArrayList< >();
    List < String > all_messages = new ArrayList< >();
    boolean is_pause = false;


    /**
     * Public no-argument constructor, which the framework needs in order to re-create the
     * fragment.
     */
    public MessagesFragment() {
    }

    /**
     * Static so receivers and other screens can refresh all three lists without a fragment
     * reference. Each adapter stays null until setAdapters has run, hence the checks. It only
     * notifies the adapters, which re-read MainActivity's row lists; it loads no data itself.
     */
    public static void invalidateMessages() {
        Log.d(TAG, "invalidateMessages");
        if (StaticData.mainViews.adapterMessages != null)
            StaticData.mainViews.adapterMessages.notifyDataSetChanged();
        if (StaticData.mainViews.adapterMessagesGroup != null) {
            Log.d("GroupDataTime", "ADAPTER NOTIFY");
            StaticData.mainViews.adapterMessagesGroup.notifyDataSetChanged();
        }
        if (StaticData.mainViews.adapterMessaggesEncrypted != null)
            StaticData.mainViews.adapterMessaggesEncrypted.notifyDataSetChanged();
    }

    /**
     * Everything below reaches the lists through StaticData.mainViews, so those fields are
     * assigned first, before setAdapters and before any listener is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.messages, null);
        // The list views go into a static holder so that invalidateMessages and other code can
        // reach them without this fragment.
        StaticData.mainViews.lvMessagesSingle = (ListView) view.findViewById(R.id.lvMessagesSingle);
        StaticData.mainViews.lvMessagesGroup = (ListView) view.findViewById(R.id.lvMessagesGroup);
        StaticData.mainViews.lvMessagesEncrypted = (ListView) view.findViewById(R.id.lvMessagesCrypto);

        tbtnSingleChat = (ToggleButton) view.findViewById(R.id.tbtnSingleChat);
        tbtnGroupChat = (ToggleButton) view.findViewById(R.id.tbtnGroupChat);
        tbtnEncrypted = (ToggleButton) view.findViewById(R.id.tbtnEncrypted);
        mFlSecureChat = (FrameLayout) view.findViewById(R.id.fl_secure_chat);

        // The action lists must exist before the two menu adapters are built from them.
        populateContactActionsList();
        mContactsActionsAdapter = new ContactMenuAdapter(getActivity(), contactActionsList);
        mContactSafeUmActionsAdapter = new ContactMenuAdapter(getActivity(), contactSafeUmActionsList);


        // Selects the one-to-one tab. This runs before the check listeners are attached further
        // down, so the setChecked call inside it triggers no listener here.
        onClickDialogsAll();
        setAdapters();

        createUpdateMessagesBroadcast();

        // A tap on a one-to-one row opens a plain chat with that contact.
        StaticData.mainViews.lvMessagesSingle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //open chat activity
                final MessagesItem item = MainActivity.rowMessagesItems.get(position);
                // Position indexes MainActivity.rowMessagesItems, the same list the single-chat
                // adapter displays, so the two stay aligned only if that list is changed in step
                // with notifying the adapter.
                final String username = item.getUsername();

                // Clears group mode and both crypto flags so the chat screen opens in plain
                // one-to-one mode.
                MainActivity.setGroupDialog(false);

                // Opponents must hold this username before getOpponent is used further down to
                // switch crypto mode off on it.
                Opponents.setOpponent(username);
                MainActivity.setContactsLogin(username);

                Intent intent = new Intent(getActivity(), ChatMessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("name", username);
                intent.putExtra("status message", item.getDesc());
                // The chat screen receives the contact name, status text and a false crypto flag
                // as extras.
                intent.putExtra("isCryptoModeEnabled", false);

                MainActivity.isContactEnrypted = false;
                MainActivity.isCryptoModeEnabled = false;
                MainActivity.setContactsNick(item.getTitle());

                // Set again right before crypto mode is turned off on the returned opponent
                // object.
                Opponents.setOpponent(username);
                Opponents.getOpponent().setCryptoModeEnabled(false);

                startActivity(intent);
            }

        });


        // context menu with call and delete actions
        StaticData.mainViews.lvMessagesSingle.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView< ?> adapterView, final View view, final int position, long l) {

                // Without connectivity only a short toast appears. Returning true still consumes
                // the long press, so no click follows.
                if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.no_internet_connection));
                    return true;
                }

                // Read once here and captured by the menu's click listener for both the menu
                // choice and the delete branch.
                final String username = MainActivity.rowMessagesItems.get(position).getUsername();

                final ContactMenuAdapter adapter;
                // The reserved username gets the shorter menu, so the same which value means
                // different actions in the two switch blocks below.
                if ("SafeUM".contentEquals(username)) {
                    adapter = mContactSafeUmActionsAdapter;
                } else {
                    adapter = mContactsActionsAdapter;
                }
                // The themed wrapper applies the action-dialog style to the list dialog built from
                // the adapter.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), R.style.DialogActionStyle));
                builder.setTitle(R.string.contact_actions_title)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // which is the position in the adapter passed to setAdapter, so
                                // each switch must match that adapter's entry order.
                                if ("SafeUM".contentEquals(username)) {
                                    switch (which) {
                                        case 0:
                                            final MessagesItem item = MainActivity.rowMessagesItems.get(position);
                                            final String title = getResources().getString(R.string.delete_dialog_confirmation_title);
                                            // The row title is appended after the confirmation
                                            // text inside HTML bold and font tags.
                                            final String text = getResources().getString(R.string.delete_dialog_confirmation_text) + "<b><font color='#fe7609'>" + item.getTitle() + "</font></b>";
                                            try {
                                                // deleteDialog returns a Runnable handed to the
                                                // dialog. Nothing is sent to the server until that
                                                // Runnable runs.
                                                YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), title, text, deleteDialog(item, true));
                                                yesNoDialog.show();
                                            } catch (WindowManager.BadTokenException badToken) {
                                                EventController.e(DebugArg.newBuilder()
                                                        .type(DebugType.OTHER)
                                                        .additional("Unable to atach Y/N dialog to MainActivity. " + badToken + " " + getClass() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber())
                                                        .build());
                                            }
                                            break;
                                    }
                                } else {
                                    switch (which) {
                                        case 0:
                                            // initializeContact stores this row's username in
                                            // MainActivity and Opponents, so getContactsLogin
                                            // below returns it.
                                            initializeContact(position, false);
                                            // A call starts only when getAccount finds no account
                                            // for this login and the current account has it as a
                                            // contact. Otherwise the menu closes with no action.
                                            if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null) {
                                                if (SUMApplication.app().getAccountManager().getCurrentAccount().isContactExist(MainActivity.getContactsLogin())) {
                                                    startActivity(AudioCallActivity.getOutIntent(MainActivity.getContactsLogin(), getClass()));
                                                }
                                            }

                                            break;
                                        case 1:
                                            initializeContact(position, false);
                                            if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null) {
                                                if (SUMApplication.app().getAccountManager().getCurrentAccount().isContactExist(MainActivity.getContactsLogin())) {
                                                    // Video also needs a fast connection as well as
                                                    // internet access. Failing either gives a
                                                    // connection-failure toast instead of a call.
                                                    if (InternetUtils.isConnectedFast(SUMApplication.app()) && InternetUtils.isInternetAvailable(SUMApplication.app())) {
                                                        startActivity(VideoCall.getOutIntent(MainActivity.getContactsLogin()));
                                                    } else SToast.show(SUMApplication.app().getString(R.string.conantion_fail));
                                                }
                                            }

                                            break;
                                        // Position 2 in the ordinary menu is delete, the same flow
                                        // the reserved contact reaches at position 0.
                                        case 2:
                                            final MessagesItem item = MainActivity.rowMessagesItems.get(position);
                                            final String title = getResources().getString(R.string.delete_dialog_confirmation_title);
                                            final String text = getResources().getString(R.string.delete_dialog_confirmation_text) + "<b><font color='#fe7609'>" + item.getTitle() + "</font></b>";
                                            try {
                                                YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), title, text, deleteDialog(item, true));
                                                yesNoDialog.show();
                                            } catch (WindowManager.BadTokenException badToken) {
                                                EventController.e(DebugArg.newBuilder()
                                                        .type(DebugType.OTHER)
                                                        .additional("Unable to atach Y/N dialog to MainActivity. " + badToken + " " + getClass() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber())
                                                        .build());
                                            }
                                            break;
                                    }
                                }
                            }
                        });

                // Touching outside the dialog dismisses it with no action.
                AlertDialog mAdditionalActionsDialog = builder.create();
                mAdditionalActionsDialog.setCanceledOnTouchOutside(true);
                mAdditionalActionsDialog.show();
                return true;
            }
        });
        // Same menu flow as the one-to-one list, but rows come from
        // MainActivity.rowMessagesItemsCrypto, and the call intents carry extra arguments.
        StaticData.mainViews.lvMessagesEncrypted.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView< ?> adapterView, final View view, final int position, long l) {

                if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.no_internet_connection));
                    return true;
                }

                final String username = MainActivity.rowMessagesItemsCrypto.get(position).getUsername();

                final ContactMenuAdapter adapter;
                if ("SafeUM".contentEquals(username)) {
                    adapter = mContactSafeUmActionsAdapter;
                } else {
                    adapter = mContactsActionsAdapter;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), R.style.DialogActionStyle));
                builder.setTitle(R.string.contact_actions_title)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if ("SafeUM".contentEquals(username)) {
                                    switch (which) {
                                        case 0:
                                            final MessagesItem item = MainActivity.rowMessagesItemsCrypto.get(position);
                                            final String title = getResources().getString(R.string.delete_dialog_confirmation_title);
                                            final String text = getResources().getString(R.string.delete_dialog_confirmation_text) + "<b><font color='#fe7609'>" + item.getTitle() + "</font></b>";
                                            try {
                                                YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), title, text, deleteDialog(item, true));
                                                yesNoDialog.show();
                                            } catch (WindowManager.BadTokenException badToken) {
                                                EventController.e(DebugArg.newBuilder()
                                                        .type(DebugType.OTHER)
                                                        .additional("Unable to atach Y/N dialog to MainActivity. " + badToken + " " + getClass() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber())
                                                        .build());
                                            }
                                            break;
                                    }
                                } else {
                                    switch (which) {
                                        case 0:
                                            // Passing true only selects the crypto row list.
                                            // initializeContact still turns crypto mode off in
                                            // MainActivity and on the opponent.
                                            initializeContact(position, true);
                                            if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null) {

                                                if (SUMApplication.app().getAccountManager().getCurrentAccount().isContactExist(MainActivity.getContactsLogin())) {
                                                    Intent intent;
                                                    // The opponent is set again just before starting
                                                    // the call.
                                                    intent = AudioCallActivity.getOutIntent(MainActivity.getContactsLogin(), getClass());
                                                    // Tells the call screen which class started it,
                                                    // under the CallArgument sources key.
                                                    intent.putExtra(
                                                            "fm.android.conference.webrtc.CallArgument.SOURCES",
                                                            getClass().toString());

                                                    // Marks the call as one this device places.
                                                    intent.putExtra("MyCall", true);
                                                    // Set right before starting the call so the call
                                                    // screen sees this contact as the opponent.
                                                    Opponents.setOpponent(MainActivity.getContactsLogin());

                                                    startActivity(intent);
                                                }
                                            }
                                            break;
                                        case 1:
                                            initializeContact(position, true);
                                            if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null) {
                                                if (SUMApplication.app().getAccountManager().getCurrentAccount().isContactExist(MainActivity.getContactsLogin())) {
                                                    // Same fast-connection and internet check as the
                                                    // one-to-one menu before a video call starts.
                                                    if (InternetUtils.isConnectedFast(SUMApplication.app()) && InternetUtils.isInternetAvailable(SUMApplication.app())) {
                                                        Intent intent;
                                                        intent = VideoCall.getOutIntent(MainActivity.getContactsLogin());

                                                        intent.putExtra("MyCall", true);
                                                        Opponents.setOpponent(MainActivity.getContactsLogin());

                                                        startActivity(intent);
                                                    } else SToast.show(SUMApplication.app().getString(R.string.conantion_fail));
                                                }
                                            }
                                            break;
                                        case 2:
                                            final MessagesItem item = MainActivity.rowMessagesItemsCrypto.get(position);
                                            final String title = getResources().getString(R.string.delete_dialog_confirmation_title);
                                            final String text = getResources().getString(R.string.delete_dialog_confirmation_text) + "<b><font color='#fe7609'>" + item.getTitle() + "</font></b>";
                                            // Sends the same delete request as the other menus,
                                            // keyed by this row's username.
                                            YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), title, text, deleteDialog(item, false));
                                            yesNoDialog.show();
                                            break;
                                    }
                                }
                            }
                        });

                AlertDialog mAdditionalActionsDialog = builder.create();
                mAdditionalActionsDialog.setCanceledOnTouchOutside(true);
                mAdditionalActionsDialog.show();
                return true;
            }
        });
        // Returns true with no action, so a long press on a group row is consumed and does not
        // also fire a tap.
        StaticData.mainViews.lvMessagesGroup.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView< ?> adapterView, View view, final int position, long l) {
                return true;
            }
        });

        // A tap on a group row opens the group chat, or key setup when the group is encrypted and
        // the key is not yet verified.
        StaticData.mainViews.lvMessagesGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ?> parent, View view, int position, long id) {
                final MessagesItem item = MainActivity.rowMessagesItemsGroups.get(position);
                // For group rows the username field holds the group id and the title holds the
                // group name.
                final String groupId = item.getUsername();
                final String groupName = item.getTitle();
                // Crypto mode follows the group's own encrypted flag rather than a fixed value.
                MainActivity.isCryptoModeEnabled = item.isGroupEncrypted();
                MainActivity.setGroupDialog(true);



                // The opponent is the group id, which lets chat code treat a group like a contact.
                Opponents.setOpponent(item.getUsername());
                Intent intent = new Intent(getActivity(), ChatMessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("name", groupId);
                intent.putExtra("status message", item.getDesc());

                MainActivity.isContactEnrypted = false;
                MainActivity.setContactsLogin(groupId);
                MainActivity.setContactsNick(groupName);

                // Nothing opens when the current account has no group with this id. An encrypted
                // group with an unverified key opens KeySetupActivity instead of the chat.
                GroupData group = getCurrentAccount().getGroup(groupId);
                if (group != null){
                    if (group.isEncrypted() && !getCurrentAccount().isKeyVerified()){
                        Intent intentKey = new Intent(getActivity(), KeySetupActivity.class);
                        startActivity(intentKey);
                    } else {
                        startActivity(intent);
                    }
                }
            }

        });

        // A tap on an encrypted row opens a crypto chat, or key setup when no verified key exists.
        StaticData.mainViews.lvMessagesEncrypted.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ?> parent, View view, int position, long id) {
                //open chat activity

                Account account = getCurrentAccount();

                // The crypto flags and opponent are set before the key check, so they stay set
                // even when key setup opens instead of the chat.
                MainActivity.isContactEnrypted = true;
                MainActivity.setGroupDialog(false);
                MainActivity.isCryptoModeEnabled = true;

                Opponents.setOpponent(MainActivity.rowMessagesItemsCrypto.get(position).getUsername());
                Opponents.getOpponent().setCryptoModeEnabled(true);
                MainActivity.setContactsLogin(MainActivity.rowMessagesItemsCrypto.get(position).getUsername());
                MainActivity.setContactsNick(MainActivity.rowMessagesItemsCrypto.get(position).getTitle());


                // A null current account is treated like an unverified key and also leads to
                // KeySetupActivity.
                if (account != null && account.isKeyVerified()) {
                    Intent intent = new Intent(getActivity(), ChatMessagesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("name", MainActivity.rowMessagesItemsCrypto.get(position).getUsername());
                    intent.putExtra("status message", MainActivity.rowMessagesItemsCrypto.get(position).getDesc());
                    intent.putExtra("isCryptoModeEnabled", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), KeySetupActivity.class);
                    startActivity(intent);
                }
            }

        });

        // Only the change to checked does anything. The tab being left is unchecked by the new
        // tab's listener, and its own listener ignores false, so the toggles do not loop.
        tbtnSingleChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onClickDialogsAll();
                    tbtnGroupChat.setChecked(false);
                    tbtnEncrypted.setChecked(false);
                }
            }
        });
        // Same pattern for the group tab: it shows the group list and unchecks the other two
        // toggles.
        tbtnGroupChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onClickDialogsGroup();
                    tbtnSingleChat.setChecked(false);
                    tbtnEncrypted.setChecked(false);
                }
            }
        });

        // Same pattern for the encrypted tab: it shows the encrypted list and unchecks the other
        // two toggles.
        tbtnEncrypted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onClickDialogsEncrypted();
                    tbtnSingleChat.setChecked(false);
                    tbtnGroupChat.setChecked(false);
                }
            }
        });


        //register br listener to update
        br_updateMessages = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "br_updateMessages");
                invalidateMessages();
            }
        };

        // Registered on the hosting activity with this action string and paired with the
        // unregister call in onDestroy.
        IntentFilter intFilt = new IntentFilter("update_message_frament");
        getActivity().registerReceiver(br_updateMessages, intFilt);

        return view;
    }

    /**
     * Builds but does not run the deletion. The Runnable sends a DialogDeleteRequest for the row's
     * username over the current account's messages client. On success it removes the chat
     * opponent, clears the plain and crypto message buffers if they exist, and broadcasts the
     * MainActivity update action so the lists can be rebuilt.
     */
    private Runnable deleteDialog(final MessagesItem item, final boolean isCrypto) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DialogDeleteRequest dialogDeleteRequest = new DialogDeleteRequest();
                dialogDeleteRequest.setContact(item.getUsername());
                dialogDeleteRequest.setCallBack(new AbstractInvoker() {
                    @Override
                    public void onSuccess(AbstractJMessage response) {
                        // Runs the base invoker's success handling before the local cleanup.
                        super.onSuccess(response);
                        // The account is looked up again when the response arrives, so the cleanup
                        // applies to whichever account is current at that moment.
                        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                        account.removeChatOpponent(item.getUsername());
                        // Either buffer may be absent for this contact, so each is cleared only
                        // when present.
                        if (account.getMessagesBuffer(item.getUsername()) != null) {
                            account.getMessagesBuffer(item.getUsername()).clear();
                        }
                        if (account.getMessagesCryptoBuffer(item.getUsername()) != null) {
                            account.getMessagesCryptoBuffer(item.getUsername()).clear();
                        }
                        // The same action string that onResume broadcasts to ask MainActivity to
                        // rebuild the rows.
                        Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                        SUMApplication.app().sendBroadcast(intentUpdateMessages);
                    }
                });
                // The request goes out on the current account's messages connection; the callback
                // above handles the reply.
                dialogDeleteRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
            }
        };
        return runnable;
    }

    /**
     * Callers such as checkFakePin and the encrypted-list tap check the result for null.
     */
    public Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    /**
     * Broadcasts the MainActivity update action first, then re-checks the fake PIN and refreshes
     * the adapters with whatever the row lists hold at that moment.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "OnResume");
        Intent intent = new Intent("im.sum.chat.MainActivity.UpdateMessages");
        getActivity().sendBroadcast(intent);
        super.onResume();
        checkFakePin();
        invalidateMessages();
    }

    /**
     * Can run through onAccountChanged before onCreateView has assigned the views, hence the null
     * checks. getCurrentAccount is called again on each use rather than cached.
     */
    public void checkFakePin() {
        if (tbtnEncrypted != null && mFlSecureChat != null && getCurrentAccount() != null) {
            if (getCurrentAccount().isFakeActivated()) {
                Log.d("FAKE_PIN", "MESSFRAG FAKE PIN ACTIVATED");
                if (tbtnEncrypted.isChecked()) {
                    // If the hidden encrypted tab is the selected one, the view first falls back
                    // to the one-to-one list so no hidden tab stays selected. That setChecked call
                    // also fires the single-chat listener, which unchecks the encrypted toggle.
                    onClickDialogsAll();
                }
                mFlSecureChat.setVisibility(View.GONE);
            } else {
                Log.d("FAKE_PIN", "MESSFRAG VISIBLE");
                mFlSecureChat.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "OnPause");
    }

    /**
     * Unregisters both receivers registered in onCreateView. Any exception is caught and ignored,
     * and if the first call throws, the second is not reached.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "OnDestroy");
        try {
            getActivity().unregisterReceiver(br_updateMessages);
            getActivity().unregisterReceiver(brInvalidateCryptoMessagges);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * Checks the chosen toggle, makes it unclickable and the others clickable, and shows only its
     * list. The group and encrypted variants below follow the same pattern.
     */
    public void onClickDialogsAll() {
        // Once the check listeners are attached, this call fires the single-chat listener, which
        // unchecks the other two toggles.
        tbtnSingleChat.setChecked(true);
        tbtnSingleChat.setClickable(false);
        tbtnGroupChat.setClickable(true);
        tbtnEncrypted.setClickable(true);
        StaticData.mainViews.lvMessagesSingle.setVisibility(View.VISIBLE);
        StaticData.mainViews.lvMessagesGroup.setVisibility(View.GONE);
        StaticData.mainViews.lvMessagesEncrypted.setVisibility(View.GONE);
    }

    /**
     * Shows only the group list and locks the group toggle in its checked state.
     */
    public void onClickDialogsGroup() {
        tbtnGroupChat.setChecked(true);
        tbtnGroupChat.setClickable(false);
        tbtnSingleChat.setClickable(true);
        tbtnEncrypted.setClickable(true);
        StaticData.mainViews.lvMessagesSingle.setVisibility(View.GONE);
        StaticData.mainViews.lvMessagesGroup.setVisibility(View.VISIBLE);
        StaticData.mainViews.lvMessagesEncrypted.setVisibility(View.GONE);
    }

    /**
     * Shows only the encrypted list and locks the encrypted toggle in its checked state.
     */
    public void onClickDialogsEncrypted() {
        tbtnEncrypted.setChecked(true);
        tbtnEncrypted.setClickable(false);
        tbtnSingleChat.setClickable(true);
        tbtnGroupChat.setClickable(true);
        StaticData.mainViews.lvMessagesSingle.setVisibility(View.GONE);
        StaticData.mainViews.lvMessagesGroup.setVisibility(View.GONE);
        StaticData.mainViews.lvMessagesEncrypted.setVisibility(View.VISIBLE);
    }

    /**
     * Shared setup for the call actions. It picks the plain or crypto row list, then writes the
     * row's username and title into MainActivity and Opponents with group and crypto modes off.
     */
    private void initializeContact(int position, boolean isCryptoList) {
        final List< MessagesItem > messagesList;
        if (isCryptoList) {
            messagesList = MainActivity.rowMessagesItemsCrypto;
        } else {
            messagesList = MainActivity.rowMessagesItems;
        }

        // position comes from the long-pressed list, so it must index the same list that list's
        // adapter shows.
        final MessagesItem item = messagesList.get(position);
        final String username = item.getUsername();

        MainActivity.setGroupDialog(false);
        Opponents.setOpponent(username);
        MainActivity.setContactsLogin(username);
        // Both crypto flags are cleared even when the row comes from the crypto list.
        MainActivity.isContactEnrypted = false;
        MainActivity.isCryptoModeEnabled = false;
        MainActivity.setContactsNick(item.getTitle());

        Opponents.setOpponent(username);
        Opponents.getOpponent().setCryptoModeEnabled(false);
    }


    /** initialise adapters and references to listviews
     * */
    void setAdapters() {
        // The adapters wrap MainActivity's static row lists directly, so after those lists change,
        // a notifyDataSetChanged through invalidateMessages is enough to redraw. The encrypted
        // list reuses DialogAdapter over the crypto rows.
        Log.d(TAG, "setAdapters");
        StaticData.mainViews.adapterMessages = new DialogAdapter(getActivity(), R.layout.rows_messages, MainActivity.rowMessagesItems);
        StaticData.mainViews.adapterMessagesGroup = new DialogGroupAdapter(getActivity(), R.layout.item_dialog_group, MainActivity.rowMessagesItemsGroups);
        StaticData.mainViews.adapterMessaggesEncrypted = new DialogAdapter(getActivity(), R.layout.rows_messages, MainActivity.rowMessagesItemsCrypto);

        StaticData.mainViews.lvMessagesSingle.setAdapter(StaticData.mainViews.adapterMessages);
        StaticData.mainViews.lvMessagesGroup.setAdapter(StaticData.mainViews.adapterMessagesGroup);
        StaticData.mainViews.lvMessagesEncrypted.setAdapter(StaticData.mainViews.adapterMessaggesEncrypted);

        // Divider height 0 removes the list dividers on all three lists.
        StaticData.mainViews.lvMessagesSingle.setDividerHeight(0);
        StaticData.mainViews.lvMessagesGroup.setDividerHeight(0);
        StaticData.mainViews.lvMessagesEncrypted.setDividerHeight(0);
    }

    /**
     * Creates and registers the second receiver, which refreshes the lists when the
     * crypto-messages update action arrives.
     */
    private void createUpdateMessagesBroadcast() {
        brInvalidateCryptoMessagges = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "brInvalidateCryptoMessagges");
                invalidateMessages();
            }
        };

        // The action string comes from BroadcastActions rather than a literal in this file.
        IntentFilter filter = new IntentFilter(BroadcastActions.faUpdateCryptoMessages);
        getActivity().registerReceiver(brInvalidateCryptoMessagges, filter);
    }

    /**
     * Names and icons are paired by index, so each icon array needs at least as many entries as
     * its name array. The TypedArrays are recycled once the drawables have been read, as the
     * framework requires.
     */
    private void populateContactActionsList() {
        contactActionsList = new ArrayList<>();
        contactSafeUmActionsList = new ArrayList<>();

        String[] actionNames = getResources().getStringArray(R.array.array_contacts_actions);
        String[] actionSafeUmNames = getResources().getStringArray(R.array.array_safeum_actions);
        TypedArray actionIcons = getResources().obtainTypedArray(R.array.drawable_contacts_actions);
        TypedArray actionSafeUmIcons = getResources().obtainTypedArray(R.array.drawable_safeum_actions);

        for (int i = 0; i < actionNames.length; i++) {
            contactActionsList.add(new ContactsAction(actionNames[i], actionIcons.getDrawable(i)));
        }

        for (int i = 0; i < actionSafeUmNames.length; i++) {
            contactSafeUmActionsList.add(new ContactsAction(actionSafeUmNames[i], actionSafeUmIcons.getDrawable(i)));
        }

        actionIcons.recycle();
        actionSafeUmIcons.recycle();
    }


    /**
     * Account switches only re-check the fake PIN. The lists refresh through the receivers and
     * onResume.
     */
    @Override
    public void onAccountChanged() {
        checkFakePin();
    }
}
