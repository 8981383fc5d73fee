/*
 * Base for JSON protocol messages. It holds the message body in jmessage, lets callers add string
 * or object fields, and reads status flags from replies. execute hands the message to the shared
 * RequestsExecutor over either kind of connection and then starts a deadline of waitingTime
 * milliseconds, which isDead checks. Subclasses supply getID and parseResponse, which turns reply
 * text into the matching response type.
 */
package im.sum.data_types.api.messages;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.apihandler.Invoker;
import im.sum.apihandler.RequestFuture;
import im.sum.apihandler.RequestsExecutor;
import im.sum.connections.BaseClient;
import im.sum.store.JSONAttribute;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJMessage {

    /**
     * Deadline in epoch milliseconds. It stays 0 until execute runs, so isDead returns true before
     * then.
     */
    private long aliveTime;
    protected Invoker callBack;
    /**
     * Milliseconds to wait for a reply, 12 seconds by default. It must be set before execute to
     * affect the deadline.
     */
    private long waitingTime = 12000;
    protected JSONObject jmessage;
    public AbstractJMessage() {
        jmessage = new JSONObject();
    }

    /**
     * Malformed text yields an empty object instead of an exception, so every later lookup fails
     * softly.
     */
    public AbstractJMessage(String jmessage) {
        try {
            this.jmessage = new JSONObject(jmessage);
        } catch (JSONException e) {
            this.jmessage = new JSONObject();
        }
    }
    public AbstractJMessage(JSONObject jmessage){
        this.jmessage = jmessage;
    }

    public abstract String getID();

    /**
     * Returns this so calls can be chained. A JSON error is ignored and the field is left unset.
     */
    public AbstractJMessage setParameters(String parametr, String value) {
        try {
            this.jmessage.put(parametr, value);
        } catch (JSONException e) {}
        return this;
    }

    public AbstractJMessage setParameters(String parametr, JSONObject value) {
        try {
            this.jmessage.put(parametr, value);
        } catch (JSONException e) {}
        return this;
    }

    public String getParameter(String parametr) {
        String s = null;
        try {
            // Any value type comes back as its toString text, so a nested object is returned as
            // JSON text. A missing key gives null.
            s = jmessage.get(parametr).toString();
        } catch (JSONException e) {}
        return s;
    }

    public boolean isSuccess() {
        boolean b = false;
        try {
            // Exact, case-sensitive match on the "status" key. A missing key counts as not
            // successful.
            b = jmessage.getString("status").equals("Success");
        } catch (JSONException e) {}
        return b;

    }

    public String toString() {
        return jmessage.toString();
    }

    @SuppressWarnings("rawtypes")
    public Invoker getCallBack() {
        return this.callBack;
    }

    public AbstractJMessage setCallBack(Invoker callBack) {
        this.callBack = callBack;
        return this;
    }

    public RequestFuture execute(BaseClient connection) {
        RequestFuture future = RequestsExecutor.getInstance().execute(this, connection);
        // The deadline starts only after the executor call returns, so time spent inside execute
        // is not counted.
        setOnRequestTimeOut();
        return future;
    }

    protected void setOnRequestTimeOut() {
        aliveTime = System.currentTimeMillis() + waitingTime;
    }

    public RequestFuture execute(WebSocketClient webSocketConnection) {
        RequestFuture future = RequestsExecutor.getInstance().execute(this, webSocketConnection);
        setOnRequestTimeOut();
        return future;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    public abstract AbstractJMessage parseResponse(String str);

    public boolean isDead() {
        // For example, execute at 1000 ms with the default wait sets aliveTime to 13000. At 13000
        // this returns false, and at 13001 it returns true.
        return aliveTime - System.currentTimeMillis() < 0;
    }

    public boolean isConnectionError() {
        boolean b = false;
        try {
            // Unlike isSuccess, this comparison ignores case.
            b = jmessage.getString("status").equalsIgnoreCase(JSONAttribute.STATUS_VALUES.CONNECTION_ERROR.values);
        } catch (JSONException e) {}
        return b;
    }
}
