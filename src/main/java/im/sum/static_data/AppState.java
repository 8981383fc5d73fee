/*
 * Chooses how the next message or file upload in the open chat is sent: plain, peer-to-peer or
 * group, each with or without encryption. Both methods read the current account and its current
 * opponent, then check the main screen's static group-dialog flag and contact login. They differ
 * only in which opponent flag they read, the message P2P flag or the file P2P flag. Any exception
 * along the way, such as a missing account or group, gives ERROR instead of being thrown.
 */
package im.sum.static_data;

import im.sum.chat.MainActivity;
import im.sum.data_types.GroupData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;

public class AppState {
    /**
     * This is read once, when the class is initialised, and that same instance is reused by every
     * later call.
     */
    private static SUMApplication app = SUMApplication.app();

    public enum SendCode {
        SIMPLE, SIMPLE_ENCRYPTION,
        P2P, P2P_ENCRYPTION,
        GROUP, GROUP_ENCRYPTION,
        ERROR
    }

    public static SendCode getSendCode(){
        try {
            Account account = app.getAccountManager().getCurrentAccount();
            // The opponent is fetched before the group check, so a failure here returns ERROR even
            // for a group dialog.
            Opponents.Opponent opponent = account.getOpponents().getCurrentOpponent();

            // A group chat depends only on the group's own encryption flag. A one-to-one chat
            // needs a verified account key on top of crypto mode to get P2P encryption. For
            // example, P2P active with crypto on but the key unverified gives plain P2P. Without
            // P2P, crypto mode alone gives SIMPLE_ENCRYPTION.
            if(MainActivity.isGroupDialog()){
                GroupData group = account.getGroup(MainActivity.getContactsLogin());
                return group.isEncrypted() ? SendCode.GROUP_ENCRYPTION : SendCode.GROUP;
            } else
                return opponent.isP2PActive() ?
                        (opponent.isCryptoModeEnabled() && account.isKeyVerified() ? SendCode.P2P_ENCRYPTION : SendCode.P2P)
                        : (opponent.isCryptoModeEnabled() ? SendCode.SIMPLE_ENCRYPTION : SendCode.SIMPLE);
        } catch (Exception e){
            return SendCode.ERROR;
        }
    }

    public static SendCode getUploadCode(){
        try {
            Account account = app.getAccountManager().getCurrentAccount();
            Opponents.Opponent opponent = account.getOpponents().getCurrentOpponent();

            // This is the same decision as getSendCode, except that the file P2P flag chooses
            // between the P2P and simple outcomes.
            if(MainActivity.isGroupDialog()){
                GroupData group = account.getGroup(MainActivity.getContactsLogin());
                return group.isEncrypted() ? SendCode.GROUP_ENCRYPTION : SendCode.GROUP;
            } else
                return opponent.isP2PFileActive() ?
                        (opponent.isCryptoModeEnabled() && account.isKeyVerified() ? SendCode.P2P_ENCRYPTION : SendCode.P2P)
                        : (opponent.isCryptoModeEnabled() ? SendCode.SIMPLE_ENCRYPTION : SendCode.SIMPLE);
        } catch (Exception e){
            return SendCode.ERROR;
        }
    }
}
