/*
 * Turns a push Payload into a ready call task. A group payload becomes a ConferenceFutureTask; any
 * other becomes a plain CallFutureTask built from the sender and a lowercased type string. Both
 * kinds then receive the receiver, activation and fast flags.
 */
package im.sum.notifications.futuretask;

import im.sum.notifications.Payload;
import im.sum.notifications.PushType;

import java.util.Locale;

public class CallFutureTaskBuilder {

    private String channelType;
    private String receiver;
    private String sender;
    /**
     * Defaults to false, and build always copies it, so a task from this builder starts
     * deactivated unless setActivated(true) is called.
     */
    private boolean isActivated;
    private boolean isFast;
    private Payload payload;

    public CallFutureTaskBuilder(Payload payload) {
        this.payload = payload;

        setChannelType(payload.getType());
        setReceiver(payload.getReciever());
        setSender(payload.getSender());
    }

    public CallFutureTaskBuilder setChannelType(PushType channelType) {
        // Lowercased with the ROOT locale so a type named VIDEOCALL becomes "videocall", the one
        // value CallFutureTask maps to a video call, whatever the device language.
        this.channelType = channelType.toString().toLowerCase(Locale.ROOT);
        return this;
    }

    public CallFutureTaskBuilder setReceiver(String receiver) {
        this.receiver = receiver;
        return this;
    }

    public CallFutureTaskBuilder setSender(String opponent) {
        this.sender = opponent;
        return this;
    }

    public CallFutureTaskBuilder setActivated(boolean activated) {
        isActivated = activated;
        return this;
    }

    public CallFutureTask build() {
        CallFutureTask instance;
        // For a group payload the builder's sender and channelType are ignored; the conference
        // task reads the payload itself.
        if(payload.isGroup()){
            instance = new ConferenceFutureTask(payload);
        }else{
            instance = new CallFutureTask(sender, channelType);
        }

        // Applied after construction to both task kinds.
        instance.setReceiver(receiver);
        instance.setActivated(isActivated);
        instance.setFast(isFast);

        return instance;
    }

    /**
     * Chainable variant of setFast(true).
     */
    public CallFutureTaskBuilder fast() {
        isFast = true;
        return this;
    }


    public void setFast(boolean fast) {
        isFast = fast;
    }

}
