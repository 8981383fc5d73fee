/*
 * Gson view of a push JSON that maps its fields by name. Payload.getMessageData feeds it the
 * stored JSONObject and turns the decoded contents into MessageData. Malformed JSON makes as throw
 * Gson's exception, which that caller catches.
 */
package im.sum.notifications;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import im.sum.chat.Utils;
import im.sum.crypto.Crypto;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messagesV2.MessageData;

public class PushWrapper {

    @Expose
    private String message;
    @Expose
    private String sender;
    @Expose
    private boolean encrypted;
    @Expose
    private String reciever;
    @Expose
    private String iv;
    @Expose
    private String type;

    public static PushWrapper as(final String pushWrapper) {
        return new Gson().fromJson(pushWrapper, PushWrapper.class);
    }

    /**
     * Builds MessageData from contents(key). Any exception from decoding or parsing is passed on
     * to the caller.
     */
    public MessageData getChatsNewMessage(String key) throws Exception {
        return new MessageData(contents(key));
    }

    public String contents(String key) throws Exception {
        return encrypted ? JSONUtiles.unescapeJSON(message).toString() : Crypto.decrypt(message, key, iv);
    }

    @Override
    public String toString() {
        return Utils.toJsonHelper(this)
                .add("message", message)
                .add("sender", sender)
                .add("encrypted", encrypted)
                .add("reciever", reciever)
                .add("iv", iv)
                .add("type", type)
                .toString();
    }
}
