/*
 * Connects a chat activity to app-wide broadcasts so that incoming intents refresh its messages,
 * contact status, contact info, group members and per-contact policy display. registerReceivers
 * builds five receivers, each registered the moment it is created, and records them in a list that
 * unRegisterReceivers later walks. The receivers share no state of their own; they read and write
 * fields of the passed activity (chatUpdater, contactsList, adapterGroup, slider and top panel
 * components). Adding users to a group sends one AddUserRequest per user in a chain, and each
 * success broadcasts "UpdateGroupContacts" with onlyRefresh so the group receiver here redraws
 * from the account's stored group. A separate NotifyAdapter receiver has its own register and
 * unregister pair, guarded by that adapter's registered flag.
 */
package im.sum.viewer.messages.chatcomponents.brodcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.groups.request.AddUserRequest;
import im.sum.data_types.api.groups.responce.AddUserResponse;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.chatcomponents.messages.NotifyAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static im.sum.chat.MainActivity.getContactsLogin;
import static im.sum.chat.MainActivity.getContactsNick;
import static im.sum.chat.MainActivity.isGroupDialog;
import static im.sum.viewer.invites.ListViewInScrollDone.setListViewHeightBasedOnChildren;

public class BroadcastReceiversComponents {
    /**
     * Action strings matched by the receivers' filters; a sender must use the same string for its
     * intent to reach this screen.
     */
    public static String BROADCAST_ACTION_UPDATE_STATUS = "im.sum.chat.ChatMessages.UpdateStatus";
    public static String BROADCAST_ACTION_UPDATE_MESSAGES = "im.sum.chat.ChatMessages.UpdateMessages";
    public static String BROADCAST_ACTION_UPDATE_POLICY = "im.sum.chat.ChatMessages.UpdatePolicy";

    private final ChatMessagesActivity activity;
    /**
     * Each receiver field is assigned by its create method inside registerReceivers and is null
     * before that call.
     */
    private BroadcastReceiver br_updateCurrentDialogMessages;
    private BroadcastReceiver br_updateGroupMembers;
    private BroadcastReceiver br_updateCurrentContactsStatus;
    private BroadcastReceiver br_updateContacts;
    private BroadcastReceiver br_updatePolicy;
    /**
     * Filled by registerReceivers in registration order and read by unRegisterReceivers; nothing
     * in this class clears it.
     */
    private List<BroadcastReceiver> broadcastReceivers;
    /**
     * Tracked apart from broadcastReceivers, so unRegisterReceivers does not detach it; only
     * unresterAdapterNotifier does.
     */
    private NotifyAdapter adapterNotify;
    private ImageButton mButtonShowHistory;

    /**
     * Must be constructed after the activity's layout holds bt_show_history. Otherwise
     * mButtonShowHistory is null, and the policy receiver fails at setImageResource, where the
     * error is caught and logged.
     */
    public BroadcastReceiversComponents(ChatMessagesActivity activity) {
        this.activity = activity;
        broadcastReceivers = new LinkedList<>();

        initViews();
    }

    private void initViews() {
        mButtonShowHistory = (ImageButton) activity.findViewById(R.id.bt_show_history);
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent
     * from inside the app are delivered; that flag constant does not exist on older versions,
     * which use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    //--------------------------------------------------------------------------------- region Brodcast Methods
    public void registerReceivers(){
        Log.d("ChatTest1", "registerReceivers()");
        // Each create method registers its receiver before returning, so all five are live before
        // they are added to the list below.
        createUpdaterMessagesBroadcast();
        createUpdateGroupChatBroadcast();
        createCurrentContactStatus();
        updateContactsBrodcast();
        updatePolicyBroadcastReceiver();

        broadcastReceivers.add(br_updateCurrentDialogMessages);
        broadcastReceivers.add(br_updateGroupMembers);
        broadcastReceivers.add(br_updateCurrentContactsStatus);
        broadcastReceivers.add(br_updateContacts);
        broadcastReceivers.add(br_updatePolicy);
    }

    public void unRegisterReceivers(){
        // Android throws IllegalArgumentException for a receiver that is not registered; catching
        // it per receiver lets the loop still detach the rest.
        for (BroadcastReceiver br: broadcastReceivers) {
            try {
                activity.unregisterReceiver(br);
            } catch (IllegalArgumentException e) {
                Log.d(ChatMessagesActivity.TAG, "exception: " + e);
            }
        }
    }
    private void createUpdaterMessagesBroadcast(){
        br_updateCurrentDialogMessages = new BroadcastReceiver() {

            // действия при получении сообщений
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(ChatMessagesActivity.TAG, "br_updateCurrentDialogMessages Broadcast received");
                // Extras are ignored; every intent with this action triggers a full message
                // update.
                activity.chatUpdater.updateMessages();
            }
        };

        // установка фильтра и регистрация broadcast receiver
        IntentFilter intFilt2 = new IntentFilter(BROADCAST_ACTION_UPDATE_MESSAGES);
        registerAppReceiver(br_updateCurrentDialogMessages, intFilt2);
    }

    private void createUpdateGroupChatBroadcast(){
        br_updateGroupMembers = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("gr_update", "UpdateGroupContacts received");
                activity.rightSliderComponents.showGroupNameLayout();
                activity.rightSliderComponents.showCreateGroupTextView();
                Log.d("gr_update", "refresh: " + intent.getStringExtra("onlyRefresh"));
                // Only presence is tested: any non-null string, including "false", takes the
                // refresh path; with no extra the intent must carry a selectedcontacts list.
                if (intent.getStringExtra("onlyRefresh") != null) {
                    // The open dialog's login is used as the room id; if the account holds no
                    // group for it, the refresh does nothing beyond the two slider calls above.
                    GroupData group = SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(getContactsLogin());
                    if(null != group) {
                        // The list is replaced wholesale, then the nickname map is rebuilt and the
                        // adapter notified, and only then is the list view resized to its new row
                        // count.
                        activity.contactsList.clear();
                        activity.contactsList.addAll(group.getGroupUsers());
                        activity.chatUpdater.initializeNicknameComplianceMap();
                        activity.adapterGroup.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(activity.rightSliderComponents.getmGroupList());

                        TextView numOfGroupUsersTextView = (TextView) activity.findViewById(R.id.num_of_group_users);
                        // The count shown is the list size plus one. With one user in the list the
                        // count is 2, under 3, so the list is disabled and the panel made
                        // read-only; with two users it is 3 and the membership test below decides.
                        int numOfGroupUsers = activity.contactsList.size() + 1;
                        numOfGroupUsersTextView.setText(numOfGroupUsers + "");
                        Log.d("gr_update", "num of group users: " + numOfGroupUsers);
                        if (numOfGroupUsers < 3) {
                            // block add button here
                            activity.rightSliderComponents.getmGroupList().setEnabled(false);
                            activity.rightSliderComponents.setReadOnly(group, activity);
                        } else {
                            // When the current account is neither a member nor the owner, the
                            // panel is made read-only and the GroupData itself is disabled;
                            // otherwise the member list is enabled.
                            if (!group.isContainMember(SUMApplication.app().getCurrentAccount().getLogin())
                                    && !group.getOwner().contentEquals(SUMApplication.app().getCurrentAccount().getLogin())) {
                                // block add button here
                                activity.rightSliderComponents.setReadOnly(group, activity);
                                group.setEnabled(false);
                            } else {
                                // unblock add button here
                                activity.rightSliderComponents.getmGroupList().setEnabled(true);
                            }
                        }
                    }
                } else
                    {
                    // Outside a group dialog a new group is being composed: the selected logins
                    // come first and the open dialog's login is appended last.
                    if (!isGroupDialog()) {
                        activity.contactsList.clear();
                        activity.contactsList.addAll(intent.getStringArrayListExtra("selectedcontacts"));
                        activity.contactsList.add(getContactsLogin());
                        activity.adapterGroup.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(activity.rightSliderComponents.getmGroupList());

                        String roomName = "";
                        // The room name joins all entries with "+"; selected ["a","b"] with dialog
                        // login "c" gives "a+b+c".
                        for (int i = 0; i < activity.contactsList.size(); i++) {
                            if (i == 0) {
                                roomName += activity.contactsList.get(i);
                            } else {
                                roomName += "+" + activity.contactsList.get(i);
                            }
                        }
                        activity.rightSliderComponents.setRoomName(roomName);
                    } else {
                        // Inside a group dialog the selection is added to the existing room
                        // instead; addGroupUsers reads index 0 at once, so the selection must hold
                        // at least one login.
                        ArrayList<String> addUsersList = new ArrayList<>(intent.getStringArrayListExtra("selectedcontacts"));
                        addGroupUsers(addUsersList, 0);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("UpdateGroupContacts");
        registerAppReceiver(br_updateGroupMembers, filter);
    }

    /**
     * Sends one request for the login at pointer; the next login is sent only from onSuccess, so
     * requests go strictly one after another, and if onSuccess is not called for a login, the
     * later ones are never sent.
     */
    private void addGroupUsers(ArrayList<String> addUsersList, int pointer) {
        AddUserRequest addUserRequest = new AddUserRequest();
        addUserRequest.setParameters("roomid", getContactsLogin());
        addUserRequest.setParameters("p1", addUsersList.get(pointer));

        addUserRequest.setCallBack(new AbstractInvoker<AddUserResponse>() {
            @Override
            public void onSuccess(AddUserResponse response) {
                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();

                try {
                    // The room id and added login are read back from the response data rather than
                    // from the captured arguments, so the group updated locally is the one the
                    // server reports.
                    JSONObject dataObject = new JSONObject(response.getParameter(AddUserResponse.Struct.DATA));

                    String roomid = dataObject.getString("roomid");
                    String addedUser = dataObject.getString("p1");

                    // Duplicate guard: only a login not already in the group is added locally, and
                    // only then are the refresh broadcasts sent; the first one re-enters this
                    // class's group receiver in refresh mode.
                    if(!account.getGroup(roomid).isContainMember(addedUser)) {
                        account.getGroup(roomid).addGroupUser(addedUser);
                        Intent intentUpdateGroupContacts = new Intent("UpdateGroupContacts");
                        intentUpdateGroupContacts.putExtra("onlyRefresh", "true");
                        SUMApplication.app().sendBroadcast(intentUpdateGroupContacts);
                        Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                        SUMApplication.app().sendBroadcast(intentUpdateMessages);
                    }
                } catch (JSONException e) {
                    Utils.writeLog("error: " + String.valueOf(getClass()) + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
                }

                // The chain advances until the last index, and runs even when parsing failed
                // above. With three logins pointer goes 0, 1, 2; at 2 the test 2 < 2 fails and the
                // chain stops.
                if (pointer < addUsersList.size() - 1) {
                    addGroupUsers(addUsersList, pointer + 1);
                }
            }
        });
        // Sent over the current account's contacts client connection.
        addUserRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
    }

    private void createCurrentContactStatus(){
        br_updateCurrentContactsStatus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status updates are ignored in group dialogs; only one-to-one chats refresh the
                // opponent's status.
                if(!isGroupDialog()) {
                    activity.chatUpdater.updateContactsStatus();
                }
            }
        };
        IntentFilter intUpdateCurrentContactsStatusReceived = new IntentFilter(BROADCAST_ACTION_UPDATE_STATUS);
        registerAppReceiver(br_updateCurrentContactsStatus, intUpdateCurrentContactsStatusReceived);
    }

    private void updateContactsBrodcast(){
        br_updateContacts = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DeleteContact", " " + intent.getBooleanExtra("contactDeleted", false) +  " : " + intent.getStringExtra("contactUsername"));
                // The username is read only when contactDeleted is true, so those two extras must
                // be sent together. A deletion of the open contact shows a notice and leaves the
                // chat; any other intent just refreshes contact info.
                if (intent.getBooleanExtra("contactDeleted", false) && intent.getStringExtra("contactUsername").contentEquals(getContactsLogin())) {
                    String dialogTitle = activity.getResources().getString(R.string.notification);
                    String dialogMessage = getContactsLogin() +
                            " " + activity.getResources().getString(R.string.in_contact_list_message);
                    // The dialog is built on the activity ApplicationCycle reports as current, not
                    // on this chat activity, which is closed on the next line.
                    OkDialog okDialog = new OkDialog(ApplicationCycle.get().getCurrentActivity(), dialogTitle, dialogMessage, 1);
                    okDialog.show();
                    activity.onBackPressed();
                } else {
                    activity.chatUpdater.updateContactInfo();
                }
            }
        };

        // установка фильтра и регистрация broadcast receiver
        IntentFilter intFilt = new IntentFilter("im.sum.chat.MainActivity.UpdateContacts");
        registerAppReceiver(br_updateContacts, intFilt);
    }

    private void updatePolicyBroadcastReceiver(){
        br_updatePolicy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception from the steps below is logged, and every step after the failing
                // one is skipped for this intent.
                try {
                    Contact currentOpponentContact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(getContactsLogin());
                    // The slider toggle follows our own policy (myPolicy), while the top panel
                    // follows the opponent's policy: hide nick and avatar, or show the dialog nick
                    // and the contact's avatar.
                    activity.rightSliderComponents.setReplaceNickname(currentOpponentContact.myPolicy.isReplaceNickname());
                    if (currentOpponentContact.policy.isReplaceNickname()) {
                        activity.topPanelComponents.hideOpponentNick();
                        activity.topPanelComponents.hideOpponentAvatar();
                    } else {
                        activity.topPanelComponents.setOpponentName(getContactsNick());
                        activity.topPanelComponents.setOpponentAvatar(currentOpponentContact.getAvatar());
                    }

                    Log.d("PolicyTest", "BroadcastRecComp " + intent.getBooleanExtra("policy.ShowOnlyFewMessages", false));
                    // The isHistoryDisabled extra sets the static flag, the slider toggle and the
                    // button icon together; a missing extra counts as history enabled.
                    if (intent.getBooleanExtra("isHistoryDisabled", false)) {
                        ChatMessagesActivity.setHistoryDisabled(true);
                        activity.rightSliderComponents.setHistoryTBStatus(true);
                        mButtonShowHistory.setImageResource(R.drawable.ic_show_history);
                    } else {
                        ChatMessagesActivity.setHistoryDisabled(false);
                        activity.rightSliderComponents.setHistoryTBStatus(false);
                        mButtonShowHistory.setImageResource(R.drawable.ic_hide_history);
                    }

                    // A display value of "0" turns the limit off and hides the indicator. Any
                    // other value is parsed as an index into screen_killer_icons, so "3" shows the
                    // drawable at index 3; a non-numeric value throws after the flag is already
                    // true, and the outer catch ends processing.
                    if("0".contentEquals(currentOpponentContact.policy.getDisplayMessages())){
                        activity.isShowOnlyFewMessagesEnabled = false;
                        activity.topPanelComponents.mIvScreenKillerStatus.setVisibility(View.GONE);
                    } else {
                        activity.isShowOnlyFewMessagesEnabled = true;
                        String displayMessagesCount = currentOpponentContact.policy.getDisplayMessages();
                        TypedArray screenKillerIcons = activity.getResources().obtainTypedArray(R.array.screen_killer_icons);
                        try {
                            activity.topPanelComponents.mIvScreenKillerStatus.setImageDrawable(screenKillerIcons.getDrawable(Integer.parseInt(displayMessagesCount)));
                        } finally {
                            // Recycling in finally returns the TypedArray even when parsing or the
                            // lookup throws.
                            screenKillerIcons.recycle();
                        }
                        activity.topPanelComponents.mIvScreenKillerStatus.setVisibility(View.VISIBLE);
                    }

                    Log.d("PolicyTest", "isShowOnlyFewMessagesEnabled: " + activity.isShowOnlyFewMessagesEnabled + " num: " + currentOpponentContact.policy.getDisplayMessages());

                    // History is enabled exactly when the few-messages limit is off.
                    activity.rightSliderComponents.setShowFewMessages(activity.isShowOnlyFewMessagesEnabled);
                    if (activity.isShowOnlyFewMessagesEnabled){
                        activity.rightSliderComponents.setEnableHistory(false);
                    } else {
                        activity.rightSliderComponents.setEnableHistory(true);
                    }
                    // Messages are reloaded only when the intent asks for it; other policy changes
                    // update controls without a reload.
                    if(intent.getBooleanExtra("policy.ShowOnlyFewMessages", false)){
                        Log.d("PolicyTest", "update()");
                        activity.chatUpdater.updateMessages();
                    }
                } catch (Exception e) {
                    Log.d("PolicyTest", "exception: " + e);
                    Utils.writeLog("activity updatePolicy", e);
                }
            }
        };

        // установка фильтра и регистрация broadcast receiver
        registerAppReceiver(br_updatePolicy, new IntentFilter(BROADCAST_ACTION_UPDATE_POLICY));
    }

    /**
     * A new NotifyAdapter is created only when there is none or the current one is unregistered,
     * so a repeated call while registered does nothing. Its action is the NotifyAdapter class
     * name, which senders must use.
     */
    public void creataAdapterNotifyListner(){
        if((adapterNotify == null || !adapterNotify.isRegistered())) {
            adapterNotify = new NotifyAdapter(activity);
            IntentFilter filter = new IntentFilter(NotifyAdapter.class.getName());
            adapterNotify.setIsRegistered(true);
            registerAppReceiver(adapterNotify, filter);
        }
    }
    /**
     * The flag is cleared before unregistering, and a later creataAdapterNotifyListner call then
     * builds a fresh adapter instead of reusing this one.
     */
    public void unresterAdapterNotifier(){
        if((adapterNotify != null && adapterNotify.isRegistered())) {
            adapterNotify.setIsRegistered(false);
            activity.unregisterReceiver(adapterNotify);
        }
    }



}
