package im.sum.store;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import im.sum.apihandler.RequestsExecutor;
import im.sum.billing.BillingManager;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.connections.AccountConnections;
import im.sum.controllers.calls.CallsController;
import im.sum.controllers.contacts.ContactsController;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.Contact;
import im.sum.data_types.DialogsStatistics;
import im.sum.data_types.GroupData;
import im.sum.data_types.Profile;
import im.sum.data_types.SMessage;
import im.sum.data_types.SearchContactsInWords;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.messagesV2.ChatsNewMessage;
import im.sum.data_types.collection.MessageBuffer;
import im.sum.p2p.controllers.GroupP2PController;
import im.sum.p2p.controllers.P2PController;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Account implements Comparable<Account> {
    public static final String TAG = Account.class.getSimpleName();
    public AccountConnections connections;
    private String connectionStatus = "offline";
    private String statusMessage;
    private Drawable avatar = null;
    private String appPinCode = "0000";
    private boolean appPinCodeStatus;

    private String appFakePin = "0000";
    private boolean appFakePinStatus;

    private String appDestroyPin = "0000";
    private boolean appDestroyPinStatus;

    private String login;
    private boolean isAuthenticated = false;
    private String contactSandedLastNewMessage = "";
    private String sessionID;
    private DateTime keySubscription;
    private Profile profile;
    private Opponents opponents;
    private CryptoParameters cryptParams;
    private MessageBuffer messagesBuffer;
    private MessageBuffer messagesCryptoBuffer;
    private Map<String, String> historyOpponents = new HashMap<>();
    private Multimap<String, Integer> dataBaseIDMultimap = Multimaps
            .synchronizedMultimap(HashMultimap.<String, Integer>create());
    private ConcurrentHashMap<String, GroupData> groupsBuffer = new ConcurrentHashMap<>();
    private List<SearchContactsInWords> searchContactsBuffer = new ArrayList<>();
    private List<DeviceData> deviceList = new ArrayList<>();
    private CopyOnWriteArrayList<DialogsStatistics> unreadMessages = new CopyOnWriteArrayList<>();
    private int unAddedContacts;

    private SumPushAccount pushAccount;

    private Map<String, DeviceData> deviceMap = new HashMap<>();

    /** Online status */
    private boolean isAndroid;
    private boolean isIos;
    private boolean isWEB;
    private boolean isWindows;
    private boolean isWindowsPhone;
    private boolean isBlackBerry;
    private boolean isMacOS;
    private boolean isLinux;
    private boolean isAutoDetectEnabled;
    private P2PController p2pController;
    private GroupP2PController groupP2PController;

    /** Controllers */
    private CallsController callsController;
    private BillingManager billingManager;
    private ContactsController contactsController;


    private String serverPublicKey;
    private Map<String, String> sessionKeyMap = new ConcurrentHashMap<>(); // node key map for "protocol"
    private String currentNode; //current node
    private boolean fakePinActivated; // fake activation if true
    private JSONObject encryptedSessionID;
    private Map<String, JSONObject> encryptedSessionIDMap = new ConcurrentHashMap<>(); // session id for each node



    public Account() {
        connections = new AccountConnections(this);
        opponents = new Opponents(this);
        cryptParams = new CryptoParameters();
        messagesBuffer = new MessageBuffer(this);
        messagesCryptoBuffer = new MessageBuffer(this);
        p2pController = new P2PController(this);
        groupP2PController = new GroupP2PController(this);

        callsController = new CallsController(this);
        billingManager = new BillingManager(this);
        contactsController = new ContactsController();
    }

    public Account(SumPushAccount account) {
        pushAccount = account;
        login = account.getLogin();
        sessionID = account.getSession();
        currentNode = account.getCurrentNode();
        setServerPublicKey(account.getNodeKey());
    }

    public Multimap<String, Integer> getDataBaseIDMultimap() {
        return this.dataBaseIDMultimap;
    }


    public boolean isFakeActivated() {
        return fakePinActivated;
    }

    public void setFakeActivated(boolean fakeActivated) {
        fakePinActivated = fakeActivated;
    }

    /** Billing get manager */
    public BillingManager getBillingManager() {
        return billingManager;
    }


    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        Log.d(TAG + "Session", "setSessionID");
        long time = System.nanoTime();
        /** Encrypt current session id with the server public key */
        this.sessionID = sessionID;
        if (serverPublicKey != null && sessionID != null) {
            encryptedSessionID = new EncryptHelper().plainText(sessionID).publicECKey(serverPublicKey).mode(Mode.NON).encryptToJSON();
            putEncryptedSessionID(currentNode, encryptedSessionID);
        }
        long localTime = System.nanoTime() - time;
        Log.d("sessionTestTime", "exec time: " + localTime + " | encrSession: " + encryptedSessionID);
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        if (connectionStatus != null) {
            Log.d("ServerStatus", connectionStatus);
            this.connectionStatus = connectionStatus;
        }
    }

    public Drawable getAvatar() {
        if (avatar != null) {
            return avatar;
        } else {
            return Resources.Avatar.SMALL_WHITE;
        }

    }

    public void setAvatar(Drawable avatar) {
        this.avatar = avatar;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setChangeDataArrived(boolean isDataChanged) {
    }


    public void clearHistoryStackBuffer(){
        historyOpponents.clear();
    }

    public void putOpponentToHistoryMap(String opponent){
        historyOpponents.put(opponent, "last");
    }

    public boolean isOpponentInHistoryMap(String opponent){
        return historyOpponents.containsKey(opponent);
    }

    public void setConnectionToAuthServerValid(boolean connectionValid) {
    }

    public void setConnectionToContactsServerValid(boolean connectionValid) {
    }

    public AccountConnections getConnections() {
        return connections;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public ConcurrentHashMap<String, GroupData> getGroupsBuffer() {
        return groupsBuffer;
    }

    public synchronized List<DeviceData> getDeviceList() {
        return deviceList;
    }

    public Map<String, DeviceData> getDeviceMap() {
        return deviceMap;
    }

    public void  setDeviceMap(Map<String, DeviceData> deviceMap) {
        this.deviceMap = deviceMap;
        deviceList.clear();
        deviceList.addAll(deviceMap.values());
    }

    public List<SearchContactsInWords> getSearchContactsBuffer() {
        return searchContactsBuffer;
    }

    public List<SMessage> getMessagesBuffer(String contact) {
        if (messagesBuffer.getMessagesBuffer(contact) == null) {
            messagesBuffer.getMap().put(contact, Collections.synchronizedList(new ArrayList<SMessage>(256)));
        }

        return messagesBuffer.getMessagesBuffer(contact);
    }

    public MessageBuffer getAllMessagesCryptoBuffer() {
        return messagesCryptoBuffer;
    }

    public List<SMessage> getMessagesCryptoBuffer(String contact) {
        if (messagesCryptoBuffer.getMessagesBuffer(contact) == null) {
            messagesCryptoBuffer.getMap().put(contact, Collections.synchronizedList(new ArrayList<SMessage>(256)));
        }

        return messagesCryptoBuffer.getMessagesBuffer(contact);
    }

    public MessageBuffer getAllMessagesBuffer() {
        return messagesBuffer;
    }

    public String getContactSandedLastNewMessage() {
        return contactSandedLastNewMessage;
    }

    public void setContactSendedLastNewMessage(String contactSandedLastNewMessage) {
        this.contactSandedLastNewMessage = contactSandedLastNewMessage;
    }

    public List<DialogsStatistics> getOpponentUnreadedMessages() {
        return this.unreadMessages;
    }

    public boolean removeChatOpponent(String opponent) {
        boolean isDeleted = false;
        for (DialogsStatistics item : unreadMessages) {
            if (item.getSender().contentEquals(opponent)) {
                unreadMessages.remove(item);
                isDeleted = true;
                break;
            }


        }

        return isDeleted;
    }

    public int getUnleadedMessagesCount() {
        int count = 0;
        for (int i = 0; i < unreadMessages.size(); i++) {
            count += unreadMessages.get(i).getAllUnreaded();
        }

        return count;
    }

    /**
     * Close account
     */
    public void close(boolean force) {
        this.messagesBuffer.clear();
        contactsController.getContactsBuffer().clear();
        this.messagesCryptoBuffer.clear();
        this.searchContactsBuffer.clear();
        this.groupsBuffer.clear();
        this.deviceList.clear();
        this.unreadMessages.clear();
        connections.close();

        RequestsExecutor.getInstance().resetController();
    }

    /**
     * Get account opponents
     *
     * @return account opponents
     */
    @Deprecated
    public Opponents getOpponents() {
        return opponents;
    }

    public String getAccountLetter() {
        return Utils.findLetter(getAccountNumber());
    }

    public int getAccountNumber() {
        return SUMApplication.app().getAccountManager().getNumberAccount(this);
    }

    public boolean isKeyVerified() {
        return cryptParams.isKeyVerified();
    }

    public void setKeyVerified(boolean keyVerified) {
        cryptParams.setKeyVerified(keyVerified);
    }

    public CryptoParameters getCryptParams() {
        return cryptParams;
    }

    public Contact getContact(String contactLogin) {
        Contact contact = null;
        if (contactLogin != null) {
            contact = contactsController.getContactsBuffer().get(contactLogin);
        }

        return contact;
    }

    public boolean isContactExist(String contactLogin) {
        boolean isExist = false;
        if (contactsController.getContactsBuffer().get(contactLogin) != null) {
            isExist = true;
        }

        return isExist;
    }

    public GroupData getGroup(String id) {
        GroupData group = null;
        if (id != null) {
            group = getGroupsBuffer().get(id);
        }

        return group;
    }

    public boolean isWEB() {
        return isWEB;
    }

    public void setWEB(boolean isWEB) {
        this.isWEB = isWEB;
    }

    public boolean isBlackBerry() {
        return isBlackBerry;
    }

    public void setBlackBerry(boolean isBlackBerry) {
        this.isBlackBerry = isBlackBerry;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public void setWindows(boolean isWindows) {
        this.isWindows = isWindows;
    }

    public boolean isWindowsPhone() {
        return isWindowsPhone;
    }

    public void setWindowsPhone(boolean isWindowsPhone) {
        this.isWindowsPhone = isWindowsPhone;
    }

    public boolean isMacOS() {
        return isMacOS;
    }

    public void setMacOS(boolean isMacOS) {
        this.isMacOS = isMacOS;
    }

    public boolean isIos() {
        return isIos;
    }

    public void setIos(boolean isIos) {
        this.isIos = isIos;
    }

    public boolean isAndroid() {
        return isAndroid;
    }

    public void setAndroid(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    public boolean isLinux() {
        return isLinux;
    }

    public void setLinux(boolean isLinux) {
        this.isLinux = isLinux;
    }

    public boolean isAutoDetectEnabled() {
        return isAutoDetectEnabled;
    }

    public void setAutoDetectEnabled(boolean autoDetectEnabled) {
        isAutoDetectEnabled = autoDetectEnabled;
    }


    public P2PController getP2PController() {
        return p2pController;
    }

    public boolean isKeySet() {
        return cryptParams.isKeySet();
    }

    public void setKeySet(boolean keySet) {
        this.cryptParams.setKeySated(keySet);
    }

    public boolean isAppPinCodeStatus() {
        return appPinCodeStatus;
    }

    public void setAppPinCodeStatus(boolean appPinCodeStatus) {
        this.appPinCodeStatus = appPinCodeStatus;
    }

    public boolean isAppFakePinStatus() {
        return appFakePinStatus;
    }

    public void setAppFakePinStatus(boolean appFakePinStatus) {
        this.appFakePinStatus = appFakePinStatus;
    }

    public boolean isAppDestroyPinStatus() {
        return appDestroyPinStatus;
    }

    public void setAppDestroyPinStatus(boolean appDestroyPinStatus) {
        this.appDestroyPinStatus = appDestroyPinStatus;
    }

    public String getAppPinCode() {
        return appPinCode;
    }

    public void setAppPinCode(String appPinCode) {
        this.appPinCode = appPinCode;
    }

    public String getAppFakePin() {
        return appFakePin;
    }

    public void setAppFakePin(String appFakePin) {
        this.appFakePin = appFakePin;
    }

    public String getAppDestroyPin() {
        return appDestroyPin;
    }

    public void setAppDestroyPin(String appDestroyPin) {
        this.appDestroyPin = appDestroyPin;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public CallsController getCallsController() {
        return callsController;
    }

    public int getUnAddedContacts() {
        return unAddedContacts;
    }

    public void setUnAddedContacts(int unAddedContacts) {
        this.unAddedContacts = unAddedContacts;
    }

    public int getStatusImageResource() {
        int imageRes = R.drawable.general_status_online_lgrey;
        if (connectionStatus != null)
            if (!connectionStatus.contentEquals("offline")) {
                if (connectionStatus.contentEquals("online")) {
                    imageRes = R.drawable.general_status_online;
                } else if (connectionStatus.contentEquals("na")) {
                    imageRes = R.drawable.general_status_busy;
                } else if (connectionStatus.contentEquals("away")) {
                    imageRes = R.drawable.general_status_idle;
                }
            }

        return imageRes;
    }

    public String getStatusTranslated() {
        String status = "offline";
        if(connectionStatus == null) {
            status = SUMApplication.app().getResources().getString(R.string.status_offline);
        } else if(connectionStatus.trim().equals("online")) {
            status = SUMApplication.app().getResources().getString(R.string.status_online);
        } else if(connectionStatus.trim().equals("away")) {
            status = SUMApplication.app().getResources().getString(R.string.status_away);
        } else if(connectionStatus.trim().equalsIgnoreCase("na")) {
            status = SUMApplication.app().getResources().getString(R.string.status_busy);
        } else if(connectionStatus.trim().equalsIgnoreCase("invisible")) {
            status = SUMApplication.app().getResources().getString(R.string.status_invisible);
        } else if(connectionStatus.trim().equalsIgnoreCase("offline")) {
            status = SUMApplication.app().getResources().getString(R.string.status_offline);
        } else {
            status = SUMApplication.app().getResources().getString(R.string.status_offline);
        }
        return status;
    }

    public boolean isCurrent(){
        Account current = SUMApplication.app().getAccountManager().getCurrentAccount();
        return (current != null && current.getLogin() != null
                && current.getLogin().equalsIgnoreCase(login));
    }

    public void makeCurrent() {
        SUMApplication.app().getAccountManager().setCurrentAccount(this);
        Intent intentContacts = new Intent("im.sum.chat.MainActivity.UpdateContacts");
        Intent intentMsgs = new Intent("im.sum.chat.MainActivity.UpdateMessages");
        if (SUMApplication.app() != null) {
            SUMApplication.app().sendBroadcast(intentContacts);
            SUMApplication.app().sendBroadcast(intentMsgs);
        }
    }

    public Optional<String> getServerPublicKey() {
        if (currentNode != null) {
            return Optional.fromNullable(sessionKeyMap.get(currentNode));
        } else {
            return Optional.absent();
        }
    }

    public Map<String, String> getSessionKeyMap() {
        return sessionKeyMap;
    }

    public Map<String, JSONObject> getEncryptedSessionIDMap() {
        return encryptedSessionIDMap;
    }

    public void putEncryptedSessionID(String currentNode, JSONObject encryptedSessionID) {
        encryptedSessionIDMap.put(currentNode, encryptedSessionID);
    }

    public void setServerPublicKey(String serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
        long time2 = System.nanoTime();
        encryptSessionID();
        long localTime2 = System.nanoTime() - time2;
        Log.d("BaseClient", "Account 619 encryption time: " + localTime2);
        sessionKeyMap.put(currentNode, serverPublicKey);
        Log.d(TAG, "sessionKeyMap: " + sessionKeyMap);
    }

    public Optional<JSONObject> getEncryptedNodeSessionID() {
        JSONObject sessionID = getEncryptedSessionIDMap().get(currentNode);
        Log.d("SessionIdTest", "Node:" + getCurrentNode() + " getEncryptedSessionID: " + sessionID);
        return Optional.fromNullable(getEncryptedSessionIDMap().get(currentNode));
    }


    @Override
    public String toString() {
        return Utils.toJsonHelper(this)
                .add("sessionID", sessionID)
                .add("login", login)
                .add("connectionStatus", connectionStatus)
                .add("profile", profile)
                .add("cryptParams", cryptParams)
                .add("serverPublicKey", serverPublicKey)
                .add("isKeySet", cryptParams.isKeySet())
                .add("contactsBuffer", contactsController.getContactsBuffer())
                .toString();
    }

    public void setKeySubscription(DateTime subscription) {
        keySubscription = subscription;
    }

    public String keySubscriptionFormatted() {
        return keySubscription != null ? keySubscription.toString("dd.MM.yyyy") : null;
    }

    public boolean isEmpty() {
        return login == null || sessionID == null;
    }


    /** Encryption */

    public void encryptSessionID() {
        if (serverPublicKey != null) {
            this.setSessionID(sessionID);
        }
    }

    public void countMessageStatistic(ChatsNewMessage message) {
        Optional<DialogsStatistics> statistic = getStatistic(message);
        if (statistic.isPresent()) {
            DialogsStatistics opponent = statistic.get();
            if (message.isGroup()) {
                if (message.isEncrypted()) {
                    opponent.setEncrypted(true);
                    opponent.incrementEncryptGroup();
                } else {
                    opponent.setEncrypted(false);
                    opponent.incrementGroup();
                }

            } else {
                if (message.isEncrypted()) {
                    opponent.incrementEncrypt();
                    opponent.setEncrypted(true);
                } else {
                    opponent.increment();
                    opponent.setEncrypted(false);
                }
            }
            opponent.incrementAll();
        } else {
            DialogsStatistics statisticsItem = new DialogsStatistics(statisticsSources(message), 1);
            if (message.isGroup()) {
                if (message.isEncrypted()) {
                    statisticsItem.setEncrypted(true);
                    statisticsItem.setUnreadedEncrypGroup(1);
                } else {
                    statisticsItem.setEncrypted(false);
                    statisticsItem.setUnreadedGroupMesagges(1);
                }
            } else {
                if (message.isEncrypted()) {
                    statisticsItem.setEncrypted(true);
                    statisticsItem.setUnreadedEncrypted(1);
                } else {
                    statisticsItem.setEncrypted(false);
                    statisticsItem.setUnreadedMesagges(1);
                }
            }
            getOpponentUnreadedMessages().add(statisticsItem);
        }
    }

    private Optional<DialogsStatistics> getStatistic(ChatsNewMessage message) {
        String sources = statisticsSources(message);
        for (DialogsStatistics statistic : unreadMessages) {
            if (statistic.is(sources)) {
                return Optional.fromNullable(statistic);
            }
        }
        return Optional.absent();
    }

    private String statisticsSources(ChatsNewMessage message) {
        return message.isGroup() ? message.getReceiver() : message.getSender();
    }

    public GroupP2PController getGroupP2PController() {
        return groupP2PController;
    }

    public String getRealNick() {
        String realNick = profile != null ? profile.getNickname() : null;
        if (realNick == null) {
            realNick = login;
        }

        return realNick;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Account account = (Account) o;

        return Objects.equal(this.login, account.login) &&
                Objects.equal(this.sessionID, account.sessionID);
    }

    @Override
    public int hashCode() {
        int result = sessionID != null ? sessionID.hashCode() : 0;
        result = 31 * result + (login != null ? login.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Account another) {
        int number = getAccountNumber();
        int anotherNumber = another.getAccountNumber();
        return (number < anotherNumber) ? -1 : ((number == anotherNumber) ? 0 : 1);
    }

    public ContactsController getContactsController() {
        return contactsController;
    }

    public SumPushAccount generatePushAccount() {
        SumPushAccount pushAccount = new SumPushAccount();

        pushAccount.setCurrentNode(currentNode);
        pushAccount.setNodeKey(getServerPublicKey().get());
        pushAccount.setLogin(login);
        pushAccount.setSession(sessionID);
        return pushAccount;
    }

}
