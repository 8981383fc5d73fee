/*
 * Wraps a server reply whose "nodes" object maps numeric names to node values, and turns it into a
 * priority-ordered map or list. getNodeList builds on getPriorityNodes. execute takes a fresh ID
 * from RequestsExecutor, registers this object as the callback for that ID, then sends itself over
 * the WebSocket.
 */
package im.sum.data_types.api.requests;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Preconditions;

import im.sum.apihandler.RequestFuture;
import im.sum.apihandler.RequestsExecutor;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceResponse extends AbstractJMessage {

    public BalanceResponse(String request) {
        super(request);
    }

    /**
     * Values come out in ascending key order of getPriorityNodes. An empty map fails
     * checkArgument, and that or any exception from getPriorityNodes yields null, never an empty
     * list.
     */
    public List<String> getNodeList(){
        List<String> listNodes= null;
        try{
            listNodes=new ArrayList<String>(getPriorityNodes().values());
            Preconditions.checkArgument(listNodes.size()>0);
        }
        catch(Exception e){
            listNodes = null;
        }
        return listNodes;
    }

    /**
     * Each name is prefixed with "1" before parsing, so names with leading zeros stay distinct:
     * "01" becomes 101 and "1" becomes 11. The TreeMap orders entries by these integers. A
     * non-digit or overlong name throws NumberFormatException, which only JSONException-catching
     * code here does not stop.
     */
    public Map<Integer,String> getPriorityNodes(){
        Map<Integer, String> nodesWithPriority = null;
        try{
            nodesWithPriority = new TreeMap<Integer, String>();
            JSONObject nodes = jmessage.getJSONObject("nodes");
            JSONArray namesNodes = nodes.names();
            for (int i=0;i < namesNodes.length();i++){
                String tmpStr = namesNodes.getString(i);
                Integer int_priority = Integer.parseInt("1" + tmpStr);
                nodesWithPriority.put(int_priority, nodes.getString(tmpStr));
            }
        }
        catch(JSONException e){
            nodesWithPriority = null;
        }
        return nodesWithPriority;
    }

    public JSONObject getNodes() {
        JSONObject object = null;
        try {
            object = jmessage.getJSONObject("nodes");
        }catch (JSONException e){

        }
        return object;
    }

    @Override
    public String getID() {
        String id = null;
        try{
            id = jmessage.getString("id");
        }catch(JSONException e){}

        return id;
    }

    public void setID(String ID) {
        try{
            jmessage.put("id",ID);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AbstractJMessage parseResponse(String str) {
        return new BalanceResponse(str);
    }

    @Override
    public RequestFuture execute(WebSocketClient client) {
        // The ID is written first so that getID returns the same value for registering the
        // callback and for the message that is sent.
        this.setID(RequestsExecutor.getInstance().getID());

        RequestFuture future = RequestsExecutor.getInstance().addCallBack(getID(), BalanceResponse.this);

        Log.d("ALTLOGIN", "request send= " + this.toString());
        client.send(this);
        return future;
    }
}
