/*
 * Call engine contract used by controllers: accepts a remote offer/answer or candidate tagged with
 * its sender, and reports whether it started the call and its channel type.
 */
package im.sum.p2p;

import im.sum.p2p.engine.ChannelType;

public interface Enginable {

    void receiveOfferAnswer(String offerAnswer, String sender);
    void receiveCandidate(String candidate, String sender);
    boolean isInitiator();
    ChannelType getChannelType();
}
