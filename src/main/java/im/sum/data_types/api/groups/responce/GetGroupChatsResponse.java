/*
 * Turns the server's list of group chats into GroupData objects for one account. getRooms pulls
 * the rooms object out of the data field, and getGroupData walks it room by room to copy basic
 * fields, policy flags and up to fifteen member slots. It also disables rooms the account neither
 * owns nor belongs to. Any malformed room makes the whole result empty, so callers get either
 * every room or none.
 */
package im.sum.data_types.api.groups.responce;

import im.sum.data_types.GroupData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupChatsResponse extends AbstractJMessage {

    private final String DATA_ROOM_COUNT = "roomsCount";
    private final String ROOMS = "rooms";

    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String CONTENT = "content";
        public static String ID = "id";
    }

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "GetGroups";
    private final String SUCCESS = "Success";

    /**
     * Fills action and subaction into the message object inherited from the base class, giving a
     * request-shaped object with no status or data.
     */
    public GetGroupChatsResponse(){
        try {
            jmessage.put(GetGroupChatsResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetGroupChatsResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public GetGroupChatsResponse(String jmessage){
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean result = false;
        try {
            // This is an exact, case-sensitive match, so "success" gives false, and a missing
            // status also gives false.
            result = jmessage.getString(GetGroupChatsResponse.Struct.STATUS).equals(SUCCESS);
        }catch (JSONException e){
        }
        return result;
    }

    public JSONObject getRooms(){
        JSONObject object = null;
        try {
            // The data field holds JSON as text, so it is parsed again before rooms is read; a
            // missing field, bad text or a missing rooms key all give null.
            object = new JSONObject(jmessage.getString(Struct.DATA)).getJSONObject(ROOMS);
        }catch (Exception e){
        }
        return object;
    }

    public Map<String, GroupData> getGroupData(Account account){

        Map<String, GroupData> groupDataMap = new HashMap<>();

        try {

            JSONObject rooms = getRooms();
            if (rooms != null) {
                // names() gives null for an object with no keys, so an empty rooms object yields
                // an empty map rather than an error.
                JSONArray names = rooms.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {

                        JSONObject roomDataJsonObject = rooms.getJSONObject(names.get(i).toString());

                        GroupData groupDataItem = new GroupData();
                        //basic data
                        groupDataItem.setRoomID(roomDataJsonObject.getString("id"));
                        groupDataItem.setRoomName(roomDataJsonObject.getString("roomname"));
                        groupDataItem.setOwner(roomDataJsonObject.getString("owner"));
                        groupDataItem.setDateTime(roomDataJsonObject.getString("datetime"));
                        groupDataItem.setEncrypted(Boolean.parseBoolean(roomDataJsonObject.getString("encrypted")));
                        groupDataItem.setEnabled(Boolean.parseBoolean(roomDataJsonObject.getString("enabled")));
                        //room policy data
                        JSONObject roomPolicyData = roomDataJsonObject.getJSONObject("policy");
                        groupDataItem.setPolicyHistoryDisabled(isEnabled(roomPolicyData.getString("policyhistorydisabled")));
                        groupDataItem.setPolicyReplaceNickname(isEnabled(roomPolicyData.getString("policyreplacenickname")));
                        // A non-numeric value throws NumberFormatException, which falls to the
                        // generic catch and empties the whole result.
                        groupDataItem.setPolicyDisplayMessages(Integer.parseInt(roomPolicyData.getString("policydisplaymessages")));
                        groupDataItem.setPolicyForceP2PMessages(isEnabled(roomPolicyData.getString("policyforcep2pmessages")));
                        groupDataItem.setPolicyForceP2PFiles(isEnabled(roomPolicyData.getString("policyforcep2pfiles")));
                        //users data
                        ArrayList<String> groupUsers = new ArrayList<>();
                        // Member slots are p1 to p15; a missing slot and the literal text "null"
                        // are both skipped, so p1="alice", p2="null" with p3 absent gives [alice].
                        for (int j = 1; j <= 15; j++) {
                            if(roomDataJsonObject.has("p" + String.valueOf(j))) {
                                if (!roomDataJsonObject.getString("p" + String.valueOf(j)).contentEquals("null")) {
                                    groupUsers.add(roomDataJsonObject.getString("p" + String.valueOf(j)));
                                }
                            }
                        }
                        groupDataItem.setGroupUsers(groupUsers);
                        // A room whose member list and owner both differ from the account login is
                        // kept in the map but marked disabled, overriding the server's enabled
                        // value.
                        if (!groupDataItem.isContainMember(account.getLogin())
                                && !groupDataItem.getOwner().contentEquals(account.getLogin())){
                            groupDataItem.setEnabled(false);
                        }
                        // add group to map
                        groupDataMap.put(groupDataItem.getRoomID(),groupDataItem);
                    }
                }
            }
            return groupDataMap;

        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.d("grError","error: "+e1.getMessage());
            return Collections.emptyMap();
        }catch (Exception e){
            return Collections.emptyMap();
        }
    }

    /**
     * Only the exact text "true" gives true, while "false", "TRUE" or any other value gives false.
     */
    boolean isEnabled(String messageIn){
        boolean result = false;

        if(messageIn.contentEquals("true")){
            result = true;
        }else if(messageIn.contentEquals("false")){
            result = false;
        }
        return result;
    }

    @Override
    public String getID() {
        String result = null;
        try {
            result = jmessage.getString(Struct.ID);
        }catch (JSONException e){
        }
        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        Log.d("testMessage","parceResponce");
        // The new instance is built from the given text, and this one is left unchanged.
        return new GetGroupChatsResponse(message);
    }
}
