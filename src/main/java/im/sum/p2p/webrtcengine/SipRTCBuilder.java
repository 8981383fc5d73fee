/*
 * Builds a SipRTCEngine from four values set through chained setters, each of which returns the
 * same builder so calls can be chained in any order. Nothing is checked until build, which passes
 * the values to the engine constructor.
 */
package im.sum.p2p.webrtcengine;

import com.google.gson.internal.$Gson$Preconditions;

import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;

public class SipRTCBuilder {

    private Account account;
    private String opponent;
    private ChannelType type;
    private CallListener callListener;


    /**
     * Private, so a builder can only be obtained through newBuilder.
     */
    private SipRTCBuilder() {
    }

    public static SipRTCBuilder newBuilder() {
        return new SipRTCBuilder();
    }

    public SipRTCBuilder account(Account account) {
        this.account = account;
        return this;
    }

    /**
     * The phone number to call or the caller's number.
     */
    public SipRTCBuilder opponent(String opponent) {
        this.opponent = opponent;
        return this;
    }

    public SipRTCBuilder type(ChannelType type) {
        this.type = type;
        return this;
    }

    public SipRTCBuilder callListener(CallListener callListener) {
        this.callListener = callListener;
        return this;
    }

    /**
     * All four values are required, as for WebRTCBuilder.
     */
    public SipRTCEngine build() {
        // The checks run in argument order, so the first null among account, opponent, type and
        // callListener throws NullPointerException, and the engine is never constructed.
        return new SipRTCEngine($Gson$Preconditions.checkNotNull(account),
                $Gson$Preconditions.checkNotNull(opponent),
                $Gson$Preconditions.checkNotNull(type),
                $Gson$Preconditions.checkNotNull(callListener));
    }
}
