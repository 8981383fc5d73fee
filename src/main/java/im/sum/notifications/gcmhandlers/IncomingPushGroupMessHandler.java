/*
 * Binds the inherited account and SignalMessageHandlers fields to the pushed account before
 * calling notify. The pushed chats are handed on only when the data is group data and the messages
 * client reports itself disconnected; any other push does nothing here.
 */
package im.sum.notifications.gcmhandlers;

import im.sum.connections.AccountConnections;
import im.sum.controllers.IncomingGroupMessHandler;
import im.sum.controllers.SignalMessageHandlers;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.store.Account;

/**
 * Adds a group message that came by push while the account's messages socket is down.
 */
public class IncomingPushGroupMessHandler extends IncomingGroupMessHandler {

    public void handlePushData(MessageData data, Account account) {
        this.account = account;
        // A new SignalMessageHandlers is created on every call, so one handler instance used for
        // several accounts always works with the last account passed in.
        this.signalMessageHandlers = new SignalMessageHandlers(account);
        AccountConnections connections = account.getConnections();
        if (data.isGroupData() && !connections.getMessagesClient().isConnected()) {
            notify(data.getChatsNewMessage());
        }
    }
}
