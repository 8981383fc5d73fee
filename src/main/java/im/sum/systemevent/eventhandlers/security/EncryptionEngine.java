package im.sum.systemevent.eventhandlers.security;

import im.sum.chat.Utils;
import im.sum.data_types.api.messages.SimpleMessage;
import im.sum.store.Account;
import im.sum.systemevent.eventhandlers.AbstractEngine;
import im.sum.utils.Log;

public class EncryptionEngine<AbstractMessage> extends AbstractEngine<AbstractMessage> {

    public Account account;

    public void notify(AbstractMessage object) {
        account = getAccount();
        SimpleMessage simpleMessage = getSimpleMessage(object);

        if ((account != null) && (simpleMessage != null)) {
            try {
                String pubKeyOpp = getOpponentPublicKey(account);
                if (pubKeyOpp != null) {
                    String oppPart = encryptionProcess(
                            account.getCryptParams(), pubKeyOpp, simpleMessage, true).toString();
                    String ownPart = encryptionProcess(
                            account.getCryptParams(), account.getCryptParams().getPublicJSONKey(), simpleMessage, false).toString();
                    // own part and opponent part joined by the \u0002 separator
                    simpleMessage.setParameters(4, ownPart + "\u0002" + oppPart);
                    Log.d("Security using", "oppPart: " + oppPart);
                    account.getConnections().getMessagesClient().send(simpleMessage);
                    Log.d("Security using", simpleMessage.toString());
                } else {
                    Log.d("Security using", "Opponent public key doesn't exsist.");
                }
            } catch (Exception e) {
                Log.d("Security using", e.getMessage());
                Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
            }
        } else {
            Log.d("Security using", "Account={" + account + "}, message={" + simpleMessage + "}");
        }
        Log.d("Security using", "encryption message process");
    }

    public SimpleMessage getSimpleMessage(AbstractMessage object) {
        SimpleMessage simpleMessage;
        if (object instanceof SimpleMessage) {
            simpleMessage = (SimpleMessage) object;
        } else {
            simpleMessage = null;
        }
        return simpleMessage;
    }

    @Override
    public void notify(AbstractMessage object, Account account) {
        setAccount(account);
        notify(object);
    }
}
