/*
 * Builds a "Chats"/"SendData" request that carries a file message to a receiver. The instance
 * keeps a SendData of type "file". Each setter updates that SendData and then rewrites the whole
 * "data" key from it, so "data" reflects the latest state. setData writes a separately built
 * SendData instead. The Builder either reuses a request already attached to an SMessage or creates
 * a new one from the message's fields. Replies are parsed into SendDataResponse.
 */
package im.sum.data_types.api.fileV2;

import com.google.common.base.Preconditions;

import im.sum.data_types.SMessage;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendData;

import org.json.JSONException;

public class SendFileRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "SendData";

    /**
     * The backing object for the "data" key. It is re-serialised into jmessage after every change
     * made through the setters.
     */
    private SendData fileData;

    /**
     * fileData is created before any put, so it is set even if the put throws. The setters
     * therefore never see it null.
     */
    public SendFileRequest() {
        try {
            fileData = new SendData();
            fileData.setType("file");

            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFileName(String fileName) {
        try {
            fileData.setFileName(fileName);
            jmessage.put(Struct.DATA, fileData.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setHidden(boolean hidden) {
        try {
            fileData.setHidden(hidden);
            jmessage.put(Struct.DATA, fileData.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setReceiver(String receiver) {
        try {
            jmessage.put(Struct.RECEIVER, receiver);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same hash goes into both the "my" and "opponent" fields of the payload.
     */
    public void setSHA(String sha) {
        try {
            fileData.setMy(sha);
            fileData.setOpponent(sha);
            jmessage.put(Struct.DATA, fileData.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces "data" with the given object without touching fileData. A later setFileName,
     * setHidden or setSHA call overwrites it with fileData's JSON, so call this one last.
     */
    public void setData(SendData data) {
        try {
            jmessage.put(Struct.DATA, data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        String value = null;
        try {
            value = jmessage.getString(Struct.ID);
        } catch (JSONException e) {
        }
        return value;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new SendDataResponse(message);
    }

    public static SendFileRequest.Builder newBuilder() {
        return new SendFileRequest.Builder();
    }


    public static final class Builder {
        private SMessage fileMessage;
        private String newReceiver;

        private Builder() {
        }

        public SendFileRequest.Builder withFileMessage(SMessage fileMessage) {
            this.fileMessage = fileMessage;
            return this;
        }

        public SendFileRequest.Builder withNewReceiver(String newReceiver) {
            this.newReceiver = newReceiver;
            return this;
        }

        /**
         * checkNotNull throws NullPointerException with the given message when no SMessage was
         * supplied. If the message already holds a request, that request is cast to
         * SendFileRequest and returned unchanged, and newReceiver is ignored. Otherwise a new
         * request is filled from the message and sent to newReceiver.
         */
        public SendFileRequest build() {

            Preconditions.checkNotNull(fileMessage, "SMessage not set in builder!");
            SendFileRequest request;
            if (fileMessage.getRequest() != null) {
                request = (SendFileRequest) fileMessage.getRequest();
            } else {
                request = new SendFileRequest();
                request.setData(createSendData(fileMessage));
                request.setReceiver(newReceiver);
            }
            return request;
        }

        /**
         * The message body goes into both "my" and "opponent", matching what setSHA does. The file
         * name is taken from the message's getmData.
         */
        private SendData createSendData(SMessage fileMessage) {
            SendData data = new SendData();
            data.setEncrypted(fileMessage.isEncrypted());
            data.setHidden(fileMessage.isHidden());
            data.setFileName(fileMessage.getmData().getFileName());
            data.setMy(fileMessage.getMessage());
            data.setOpponent(fileMessage.getMessage());
            data.setType("file");
            return data;
        }
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        /**
         * setReceiver writes under exactly this key text, so changing the string changes what is
         * sent.
         */
        public static String RECEIVER = "reciever";
        public static String DATA = "data";
    }
}
