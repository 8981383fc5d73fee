/*
 * Contract for call controllers driven by signaling messages and by media pause and resume
 * requests. The eventBus field is an interface field, so it is implicitly static and final, and
 * every implementation and listener shares one bus. EndEvent carries the sender of a disconnect
 * posted on that bus. ClientEventListner subscribes itself to whichever bus is passed to register,
 * so subclasses receive events through their @Subscribe methods.
 */
package im.sum.p2p.controllers;

import com.google.common.eventbus.EventBus;

import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.engine.ChannelType;

public interface AbstractP2PController {
    EventBus eventBus = new EventBus();
    class ClientEventListner {
        private EventBus eventBus;

        public void register(EventBus eventBus) {
            this.eventBus = eventBus;
            eventBus.register(this);
        }
    }

    void receiveCallCandidate(String signal, MessageData messageData);
    void ready(MessageData signal);
    void missedCall(MessageData data);
    void incomingCall(String signal, MessageData messageData);
    void remoteCallDisconnect(MessageData signal);
    void respawn(MessageData signal, ChannelType channelType);
    void update(MessageData signal, ChannelType channelType);
    void audioPause();
    void videoPause();
    void audioResume();
    void videoResume();


    class EndEvent {

        public final String sender;

        public EndEvent(String sender) {
            this.sender = sender;
        }
    }
}
