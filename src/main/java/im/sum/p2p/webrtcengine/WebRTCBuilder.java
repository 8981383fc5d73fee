/*
 * Collects the account, opponent login, channel type and call listener for a one-to-one
 * WebRTCEngine and creates the engine in build.
 */
package im.sum.p2p.webrtcengine;

import com.google.gson.internal.$Gson$Preconditions;

import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;

public class WebRTCBuilder {

    private Account account;
    private String opponent;
    private ChannelType type;
    private CallListener callListener;


    private WebRTCBuilder() {
    }

    public static WebRTCBuilder newBuilder() {
        return new WebRTCBuilder();
    }

    public WebRTCBuilder account(Account account) {
        this.account = account;
        return this;
    }

    public WebRTCBuilder opponent(String opponent) {
        this.opponent = opponent;
        return this;
    }

    public WebRTCBuilder type(ChannelType type) {
        this.type = type;
        return this;
    }

    public WebRTCBuilder callListener(CallListener callListener) {
        this.callListener = callListener;
        return this;
    }

    public WebRTCEngine build() {
        // Each value is checked in argument order with Gson's checkNotNull, which throws
        // NullPointerException, so the engine constructor never runs with a missing value.
        return new WebRTCEngine($Gson$Preconditions.checkNotNull(account),
                $Gson$Preconditions.checkNotNull(opponent),
                $Gson$Preconditions.checkNotNull(type),
                $Gson$Preconditions.checkNotNull(callListener));
    }
}
