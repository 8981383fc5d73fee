package im.sum.viewer.messages.chatcomponents.messages;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;

import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.contact.contactlist.Policy;
import im.sum.data_types.collection.MessageBuffer;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.messages.ChatMessagesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the chat list from the account's message buffers and keeps the header and the right
 * slider in step with the current contact or group. The current chat is the one in the
 * MainActivity statics.
 */
public class ChatUpdater {

    private static final String TAG = ChatUpdater.class.getSimpleName();

    private final ChatMessagesActivity activity;
    /**
     * The rows on screen, date rows included, so an index here is a row index of the list.
     */
    private final List<SMessage> messageList = new ArrayList<>();
    /**
     * Group member login to the name shown as sender.
     */
    private final Map<String, String> nicknameComplianceMap = new HashMap<>();
    /**
     * Real senders of messages whose sender is shown masked.
     */
    private final Map<SMessage, String> originalSenders = new IdentityHashMap<>();
    private boolean isOpened;

    public ChatUpdater(ChatMessagesActivity activity) {
        this.activity = activity;
        initializeNicknameComplianceMap();
    }

    public List<SMessage> getMessageList() {
        return messageList;
    }

    private Account getAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    public void onResumeChat() {
        StaticData.CHAT_MESSAGES_IS_ACTIVE = true;
        StaticData.isInTheDialog = true;
        Account account = getAccount();
        String login = MainActivity.getContactsLogin();
        if (account == null || login == null) {
            return;
        }
        activity.broadcastReceiversComponents.creataAdapterNotifyListner();
        activity.checkForFakePin();
        if (MainActivity.isGroupDialog()) {
            activity.topPanelComponents.contactStatusInvisible();
            activity.topPanelComponents.statusMessageInvisible();
            if (!account.isFakeActivated()) {
                activity.rightSliderComponents.resumeSecureLinearLayout();
            }
            activity.rightSliderComponents.resumeGroupData(account.getGroup(login));
            // the group receiver fills the member list and checks the read-only state
            Intent refresh = new Intent("UpdateGroupContacts");
            refresh.putExtra("onlyRefresh", "true");
            activity.sendBroadcast(refresh);
        } else {
            activity.rightSliderComponents.chatMenuNameShow();
            activity.rightSliderComponents.showCryptoView(Opponents.getOpponent());
            activity.rightSliderComponents.initVideoCallButtom();
            Contact contact = account.getContact(login);
            if (contact != null) {
                applyMyPolicy(account, contact.myPolicy);
                applyOpponentPolicy(contact.policy);
            }
            updateContactInfo();
        }
        activity.rightSliderComponents.resumeSlider();
        activity.messagesComponents.deleteNewMessageServerDB();
        initializeNicknameComplianceMap();
        updateMessages();
        if (!isOpened) {
            isOpened = true;
            // the decryption task and the first history page run once per screen
            activity.messagesComponents.decryptReceivedMessage();
            activity.historyComponents.getHistoryMessages();
        }
    }

    public void onPause() {
        StaticData.CHAT_MESSAGES_IS_ACTIVE = false;
        StaticData.isInTheDialog = false;
    }

    /**
     * Rebuilds the rows from the buffer of the current chat: sorted, cut to the contact's message
     * limit, with a date row before each new day.
     */
    public void updateMessages() {
        Account account = getAccount();
        String login = MainActivity.getContactsLogin();
        if (account == null || login == null) {
            return;
        }
        MessageBuffer buffer = activity.isCryptoChat() ? account.getAllMessagesCryptoBuffer() : account.getAllMessagesBuffer();
        List<SMessage> source = buffer.getMessagesBuffer(login);
        List<SMessage> messages;
        synchronized (source) {
            messages = new ArrayList<>(source);
        }
        Collections.sort(messages);
        Contact contact = account.getContact(login);
        int limit = activity.isShowOnlyFewMessagesEnabled && contact != null ? getDisplayLimit(contact.policy) : 0;
        if (limit > 0 && messages.size() > limit) {
            messages = new ArrayList<>(messages.subList(messages.size() - limit, messages.size()));
        }

        messageList.clear();
        int dateItems = 0;
        String lastDate = null;
        for (SMessage message : messages) {
            if (message.getMessageType() != SMessage.MessageType.IGNORE && !message.getInfoDate().equals(lastDate)) {
                lastDate = message.getInfoDate();
                SMessage dateRow = new SMessage(account);
                dateRow.setMessageType(SMessage.MessageType.DATE);
                dateRow.setInfoDate(lastDate);
                messageList.add(dateRow);
                dateItems++;
            }
            messageList.add(message);
        }
        activity.getDisplayList().clear();
        activity.getDisplayList().addAll(messageList);
        activity.getAdapter().setDateItemsCount(dateItems);
        complianceNameRules();
        activity.getAdapter().notifyDataSetChanged();
        activity.createImageItemList(messageList);
        if (activity.isScrollPending() && activity.mList != null) {
            activity.mList.setSelection(activity.getAdapter().getCount() - 1);
        }
        Log.d(TAG, "updateMessages " + login + " rows: " + messageList.size());
    }

    /**
     * Status icon and status text of the contact in the header. A read-only notice of an
     * encrypted chat stays in place of the text.
     */
    public void updateContactsStatus() {
        Account account = getAccount();
        if (MainActivity.isGroupDialog() || account == null) {
            return;
        }
        Contact contact = account.getContact(MainActivity.getContactsLogin());
        if (contact == null) {
            return;
        }
        activity.topPanelComponents.setContactStatus(contact.getStatusImageResource());
        if (activity.isCryptoChat() && account.getCryptParams().isReadOnly()) {
            return;
        }
        String statusMessage = contact.getStatusMessage();
        if (statusMessage == null || statusMessage.trim().isEmpty()) {
            activity.topPanelComponents.statusMessageInvisible();
        } else {
            activity.topPanelComponents.mTvStatusMessage.setText(statusMessage);
            activity.topPanelComponents.mTvStatusMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Name, avatar and status of the contact in the header; both are masked when the contact's
     * policy asks to replace its nickname.
     */
    public void updateContactInfo() {
        Account account = getAccount();
        if (MainActivity.isGroupDialog() || account == null) {
            return;
        }
        Contact contact = account.getContact(MainActivity.getContactsLogin());
        if (contact == null) {
            return;
        }
        // same naming rule as the intent handling of the chat screen
        if (contact.getNickname2() != null && contact.getNickname2().length() > 1) {
            MainActivity.setContactsNick(contact.getNickname2());
        } else {
            MainActivity.setContactsNick(contact.getUserName());
        }
        if (contact.policy != null && contact.policy.isReplaceNickname()) {
            activity.topPanelComponents.hideOpponentNick();
            activity.topPanelComponents.hideOpponentAvatar();
        } else {
            activity.topPanelComponents.setOpponentName(MainActivity.getContactsNick());
            activity.topPanelComponents.setOpponentAvatar(contact.getAvatar());
        }
        if (!account.isFakeActivated()) {
            activity.rightSliderComponents.resumeSecureLinearLayout();
        }
        updateContactsStatus();
    }

    /**
     * Maps each group member to the name shown for its messages: masked when the member's policy
     * asks to replace its nickname.
     */
    public void initializeNicknameComplianceMap() {
        nicknameComplianceMap.clear();
        Account account = getAccount();
        if (account == null || !MainActivity.isGroupDialog()) {
            return;
        }
        GroupData group = account.getGroup(MainActivity.getContactsLogin());
        if (group == null) {
            return;
        }
        for (String member : group.getMembers()) {
            Contact contact = account.getContact(member);
            boolean hide = contact != null && contact.policy != null && contact.policy.isReplaceNickname();
            nicknameComplianceMap.put(member, hide ? maskName(member) : member);
        }
    }

    /**
     * Shows each group message under the name the compliance map gives its sender.
     */
    public void complianceNameRules() {
        for (SMessage message : messageList) {
            if (!message.isGroup() || message.getMessageType() == SMessage.MessageType.DATE) {
                continue;
            }
            String original = originalSenders.containsKey(message) ? originalSenders.get(message) : message.getSender();
            String shown = nicknameComplianceMap.get(original);
            if (shown != null && !shown.equals(message.getSender())) {
                message.setSender(shown);
                if (shown.equals(original)) {
                    originalSenders.remove(message);
                } else {
                    originalSenders.put(message, original);
                }
            }
        }
    }

    /**
     * When the contact shows only its last N messages, the oldest ones are dropped from the buffer
     * so that, with the message about to be sent, N remain.
     */
    public void removePolicyLimitedMessages(String login, boolean isCrypto) {
        Account account = getAccount();
        if (account == null || login == null) {
            return;
        }
        Contact contact = account.getContact(login);
        int limit = contact != null ? getDisplayLimit(contact.policy) : 0;
        if (limit <= 0) {
            return;
        }
        List<SMessage> buffer = isCrypto ? account.getMessagesCryptoBuffer(login) : account.getMessagesBuffer(login);
        synchronized (buffer) {
            Collections.sort(buffer);
            while (buffer.size() >= limit) {
                buffer.remove(0);
            }
        }
    }

    /**
     * The number of messages the policy lets be shown, or 0 for no limit.
     */
    private static int getDisplayLimit(Policy policy) {
        String count = policy != null ? policy.getDisplayMessages() : null;
        if (count == null || !count.matches("\\d+")) {
            return 0;
        }
        return Integer.parseInt(count);
    }

    /**
     * Slider toggles and labels from the policy this account set for the contact.
     */
    private void applyMyPolicy(Account account, Policy myPolicy) {
        if (myPolicy == null) {
            return;
        }
        ChatMessagesActivity.setHistoryDisabled(myPolicy.isHistoryDisabled());
        activity.rightSliderComponents.setReplaceNickname(myPolicy.isReplaceNickname());
        activity.rightSliderComponents.setHistoryTBStatus(myPolicy.isHistoryDisabled());
        int count = getDisplayLimit(myPolicy);
        boolean few = count > 0;
        activity.rightSliderComponents.setEnableHistory(!few);
        activity.rightSliderComponents.setCountMessages(activity.getString(R.string.button_show_messages)
                + (few ? String.valueOf(count) : activity.getString(R.string.button_infinity)));
        String nick = account.getRealNick();
        if (myPolicy.isReplaceNickname()) {
            activity.rightSliderComponents.setChangedNickName(activity.getString(R.string.changed_nickname) + " " + maskName(nick));
        } else {
            activity.rightSliderComponents.setChangedNickName(activity.getString(R.string.initial_nickname) + " " + nick);
        }
    }

    /**
     * Few-messages mode and its header icon from the policy the contact set for this account.
     */
    private void applyOpponentPolicy(Policy policy) {
        int limit = getDisplayLimit(policy);
        activity.isShowOnlyFewMessagesEnabled = limit > 0;
        if (limit > 0) {
            TypedArray icons = activity.getResources().obtainTypedArray(R.array.screen_killer_icons);
            activity.topPanelComponents.mIvScreenKillerStatus.setImageDrawable(icons.getDrawable(Math.min(limit, icons.length() - 1)));
            icons.recycle();
            activity.topPanelComponents.mIvScreenKillerStatus.setVisibility(View.VISIBLE);
        } else {
            activity.topPanelComponents.mIvScreenKillerStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first and last character, e.g. "alice" becomes "a*****e".
     */
    private static String maskName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return name.substring(0, 1) + "*****" + name.substring(name.length() - 1);
    }
}
