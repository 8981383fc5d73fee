/*
 * Handles push-delivered message data for an account: it rebinds the inherited account and signal
 * handlers, then passes the chat's new-message payload to notify only for non-group data while the
 * messages client is not connected.
 */
package im.sum.controllers.push;

import im.sum.connections.AccountConnections;
import im.sum.controllers.IncomingMessagesHandler;
import im.sum.controllers.SignalMessageHandlers;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.store.Account;

public class IncomingPushMessagesHandler extends IncomingMessagesHandler {

    public void handlePushData(MessageData data, Account account) {
        this.account = account;
        p2PHandlers = new SignalMessageHandlers(account);
        AccountConnections connections = account.getConnections();
        if (!data.isGroupData() && !connections.getMessagesClient().isConnected()) {
            notify(data.getChatsNewMessage());
        }
    }
}
