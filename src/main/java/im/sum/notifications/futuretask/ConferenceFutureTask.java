/*
 * Call task for group payloads. It sends a respawn signal for the room's audio conference through
 * the current account's messages client. Unlike the parent, it uses the current account rather
 * than the receiver's, and it neither stops sounds nor hands the call to the P2P controller.
 */
package im.sum.notifications.futuretask;

import im.sum.connections.MessagesClient;
import im.sum.data_types.GroupData;
import im.sum.notifications.Payload;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.Signal;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

public class ConferenceFutureTask extends CallFutureTask {

    private final Payload payload;

    public ConferenceFutureTask(Payload payload) {
        // The parent gets the receiver as its opponent and a fixed audio call type. Because
        // future() is overridden, these values only show up in toString.
        super(payload.getReciever(), ChannelType.AUDIO_CALL);
        this.payload = payload;
    }

    @Override
    public void future() {
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        MessagesClient messagesClient = ((MessagesClient) account.getConnections().getMessagesClient());
        // The group is resolved by the payload's room ID within the current account.
        GroupData group = account.getGroup(payload.getRoomid());

        Signal respawnSignal = Signal.newRespawn()
                .isGroup(true)
                .type(ChannelType.AUDIO_CALL)
                .group(group).build();

        respawnSignal.execute(messagesClient);
    }

}
