/*
 * Wraps a SendData payload in a Chats/SendData request addressed to one receiver, and reads it
 * back out. The static factories create the request, pass the receiver to setParameters, build or
 * take a SendData, and attach it with setData. Replies are turned into SendDataResponse objects by
 * parseResponse.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.p2p.engine.ChannelType;

import org.json.JSONException;

public class SendDataRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "SendData";

    public SendDataRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a signal whose payload type is the given channel type's RESPAWN value, with both
     * sides reset to an empty key and message. The other defaults come from the SendData
     * constructor: hidden and encrypted are "false" and there is no filename.
     */
    public static SendDataRequest newRespawnSignal(String opponent, ChannelType channelType) {
        SendDataRequest resignal = new SendDataRequest();
        resignal.setParameters(Struct.RECEIVER, opponent);
        SendData endData = new SendData();
        endData.setType(channelType.RESPAWN);
        endData.setOpponent();
        endData.setMy();
        resignal.setData(endData);
        return resignal;
    }

    /**
     * Same shape as newRespawnSignal, but with any type string the caller chooses.
     */
    public static SendDataRequest genericSignal(String opponent, String type) {
        SendDataRequest resignal = new SendDataRequest();
        resignal.setParameters(Struct.RECEIVER, opponent);
        SendData endData = new SendData();
        endData.setType(type);
        endData.setOpponent();
        endData.setMy();
        resignal.setData(endData);
        return resignal;
    }

    /**
     * Attaches the given payload unchanged, so no defaults are added beyond what the caller's
     * SendData already holds.
     */
    public static SendDataRequest genericSignal(String opponent, SendData data) {
        SendDataRequest resignal = new SendDataRequest();
        resignal.setParameters(Struct.RECEIVER, opponent);
        resignal.setData(data);
        return resignal;
    }

    /**
     * Rebuilds a new SendData from the text stored under "data", so changes to the returned object
     * are not seen by this request until setData is called again. Returns null if "data" cannot be
     * read.
     */
    public SendData getData() {
        SendData data = null;
        try {
            data = new SendData(jmessage.getString(Struct.DATA));
        } catch (JSONException e) {
        }
        return data;
    }

    public void setData(SendData data) {
        try {
            jmessage.put(Struct.DATA, data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value as a number under "mid".
     */
    public void setTimestamp(long timestamp) {
        try {
            jmessage.put(Struct.MID, timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {

        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new SendDataResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String RECEIVER = "reciever";
        public static String DATA = "data";
        public static String MID = "mid";
    }
}
