/*
 * Deferred action for a one-to-one call push. When future() runs, it stops any playing sound,
 * switches to the receiving account, registers the call with that account's P2P controller and
 * sends the opponent a respawn signal over the messages client. The receiver is set by the builder
 * in this package before the task runs. If the receiver has no account, or that account is empty,
 * the method stops after silencing the sound.
 */
package im.sum.notifications.futuretask;

import fm.android.conference.webrtc.SoundsPlayer;

import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class CallFutureTask implements FutureTask {

    public static final String TAG = CallFutureTask.class.getSimpleName();

    /**
     * Tasks start activated; the builder overwrites this with its own flag.
     */
    private boolean isActivated = true;
    private String receiver;
    private String opponent;
    private ChannelType channelType;
    private boolean isFast;

    public CallFutureTask(String senderID, ChannelType channelType) {
        Log.d("future", "CallFutureTask");
        this.opponent = senderID;
        this.channelType = channelType;
    }

    public CallFutureTask(String senderID, String type) {
        Log.d("future", "CallFutureTask");
        this.opponent = senderID;
        // Any type other than exactly "videocall" becomes an audio call. For example, "audiocall"
        // or "VideoCall" maps to AUDIO_CALL.
        this.channelType = type.equals("videocall") ? ChannelType.VIDEO_CALL : ChannelType.AUDIO_CALL;
    }

    public void setFast(boolean fast) {
        isFast = fast;
    }

    @Override
    public void future() {
        Log.d("future", toString());

        // The account is looked up by the receiver login, not taken from the current account, so
        // the push acts for whichever account it was addressed to.
        Account account = SUMApplication.app().getAccountManager().getAccount(receiver);
        // Stopped before the account checks, so ringing ends even when the task returns early.
        SoundsPlayer.getInstance().stopSound();

        if (account == null || account.isEmpty()) {
            return;
        }

        if (!account.isCurrent()) {
            // Makes the receiving account current before the call is pushed and the signal is sent
            // for it.
            account.makeCurrent();
        }

        SendDataRequest respawnsignal = new SendDataRequest();
        // The signal is addressed to the opponent, who is the sender of the original push.
        respawnsignal.setParameters(SendDataRequest.Struct.RECEIVER, opponent);

        SendData endData = new SendData();
        endData.setType(channelType.RESPAWN);

        endData.setOpponent();
        endData.setMy();
        respawnsignal.setData(endData);

        // The call is handed to the P2P controller before the respawn signal goes out.
        account.getP2PController().pushCall(opponent, channelType, isFast);

        respawnsignal.execute(account.getConnections().getMessagesClient());
        Log.d("future", respawnsignal.toString());

    }

    @Override
    public boolean isActivated() {
        return isActivated;
    }

    @Override
    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Package-private, so only code in this package, such as the builder, sets the receiver.
     */
    void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " receiver=" + receiver + ", sender=" + opponent + ", channelType=" + channelType + ", ";
    }

}
