/*
 * Matches server responses to sent requests by a generated "id". execute stamps the request with a
 * fresh id, stores its RequestFuture in a concurrent map, sends it, and then hands the future to
 * the controller for a deadline check. handleResponse reads the id from the response JSON, removes
 * the future and dispatches the callback. handleResponseCalls does the same but keeps the entry,
 * so later responses with that id still reach the callback. Dispatch runs onSynchronHandling on
 * the caller's thread, onBackground on the AsyncTask pool, then onSuccess or onError on the main
 * thread. The controller shares the map and removes timed-out or cancelled entries.
 */
package im.sum.apihandler;

import android.content.Context;
import android.os.AsyncTask;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.connections.BaseClient;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.json.JSONObject;

public class RequestsExecutor {
    public static String REQUEST_CONTROL = "TESTING_REQUEST_CONTROL";
    public static final String TAG = RequestsExecutor.class
            .getName();
    private static RequestsExecutor instance = new RequestsExecutor();
    /**
     * A random non-negative start makes ids differ between runs. The increment is synchronized
     * and wraps: 2147483647 is followed by -2147483648.
     */
    private static int requestIdCounter = new Random().nextInt(Integer.MAX_VALUE);

    private final String ID = "id";
    private final Map<String, RequestFuture> requestsMap;
    private ExecutorController requestController;
    /**
     * volatile so other threads see a finished initialization; two racing callers may both call
     * initialize, which still starts at most one thread.
     */
    volatile boolean isRequestControllerInitiated;

    public RequestsExecutor() {
        requestsMap = new ConcurrentHashMap<>();
        requestController = new RequestExecutorController(this);
    }

    public static RequestsExecutor getInstance() {
        return instance;
    }

    @Inject
    public boolean initializeRequestController() {
        Context context = SUMApplication.app().getApplicationContext();
        Log.d(SUMApplication.TAG, "RequestExecutor injected " + context);
        // Any failure leaves the flag false so a later call retries; the return value tells
        // whether the controller is ready.
        try {
            if (isRequestControllerInitiated)
                return true;
            else {
                requestController.initialize(context);
                isRequestControllerInitiated = true;
            }
        } catch (Throwable th) {
            isRequestControllerInitiated = false;
        }
        return isRequestControllerInitiated;
    }

    /**
     * Drops every pending future without completing or cancelling it; deadline tasks already
     * queued still run, and they still report a timeout for futures not yet done.
     */
    public void resetController() {
        requestsMap.clear();
    }

    private String generateID() {
        // Post-increment returns the current value, so a counter at 41 yields "41" and leaves 42
        // for the next call.
        synchronized (RequestsExecutor.class) {
            return Integer.toString(requestIdCounter++);
        }
    }

    public RequestFuture execute(AbstractJMessage request, WebSocketClient connection) {
        // The id is written into the request before it is keyed in the map and sent, so a response
        // that echoes it can find this future.
        request.setParameters(ID, generateID());
        RequestFuture future = RequestFuture.newFuture(request);
        Log.d("REQUEST_CONTROL", "execute 2 ID:[" + request.getID() + "]");
        // Registered before sending, so a fast response can't arrive ahead of its future; the
        // deadline check is posted last.
        requestsMap.put(request.getID(), future);
        Log.d(TAG, request.toString());
        connection.send(request);
        requestController.postRequest(future);
        return future;
    }

    /**
     * Same flow as the WebSocketClient overload, for a BaseClient connection.
     */
    public RequestFuture execute(AbstractJMessage request, BaseClient connection) {
        request.setParameters(ID, generateID());
        RequestFuture future = RequestFuture.newFuture(request);
        requestsMap.put(request.getID(), future);
        Log.d("REQUEST_CONTROL", "execute 3 ID:[" + request.getID() + "]");
        Log.d(TAG, request.toString());
        connection.send(request);
        requestController.postRequest(future);
        return future;
    }

    /**
     * Returns true whenever the response carries an id, even if no future matches, e.g. after a
     * timeout already removed it.
     */
    public boolean handleResponse(String response) {
        Log.d(TAG, "handleResponse: " + response);
        String id = getID(response);
        boolean success = false;
        if (id != null) {
            success = true;
            // Removing rather than reading makes a second response with the same id do nothing.
            RequestFuture request = remove(id);
            if (request != null) {
                Log.d(TAG, "handleCallBack:" + response);
                handleCallBack(request, response);
            } else {
                Log.d(TAG, "null request");
            }
        } else {
            Log.d(TAG, "null id");
        }
        return success;
    }

    public boolean handleResponseCalls(String response) {
        Log.d(TAG, "handleResponseCalls: " + response);
        String id = getID(response);
        boolean success = false;
        if (id != null) {
            success = true;
            // Reads without removing, so the entry keeps receiving responses until removeEntry
            // runs, or until cancellation or a dead request lets the deadline check drop it.
            RequestFuture request = get(id);
            if (request != null) {
                Log.d(TAG, "handleCallBack:" + response);
                handleCallBack(request, response);
            } else {
                Log.d(TAG, "null request");
            }
        } else {
            Log.d(TAG, "null id");
        }
        return success;
    }

    /**
     * A parse failure or a missing "id" key yields null instead of an exception.
     */
    private String getID(String response) {
        String id = null;
        try {
            JSONObject json = new JSONObject(response);
            id = json.getString(ID);
        } catch (Exception e) {

        }
        return id;
    }

    private RequestFuture remove(String id) {
        Log.d("REQUEST_CONTROL", "remove ID:[" + id + "]");
        return requestsMap.remove(id);
    }

    public void removeEntry(String id) {
        Log.d("REQUEST_CONTROL", "removeEntry ID:[" + id + "]");
        requestsMap.remove(id);
    }

    private RequestFuture get(String id) {
        return requestsMap.get(id);
    }

    /**
     * Skipped when there is no callback or the future was cancelled. The request's own
     * parseResponse turns the raw string into the typed response.
     */
    private void handleCallBack(RequestFuture futures, String resp) {
        Invoker callBack = futures.request.getCallBack();
        if (callBack != null) {
            AbstractJMessage response = futures.request.parseResponse(resp);
            if (!futures.isCancelled()) {
                // Completing first makes isDone true, so the deadline task won't report a timeout;
                // on repeated responses Guava's set keeps the first result.
                futures.done(response);
                futures.request.getCallBack().onSynchronHandling(response);
                // THREAD_POOL_EXECUTOR runs callbacks in parallel instead of queuing them behind
                // other AsyncTasks on the serial default executor.
                new CallBackHandler(futures).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, response);
            }
        }
    }

    /**
     * Registers a future under a caller-chosen id, e.g. one from getID, without sending anything,
     * so an incoming message with that id reaches this message's callback; an existing entry with
     * the same id is replaced.
     */
    public RequestFuture addCallBack(String id, AbstractJMessage callBack) {
        RequestFuture future = RequestFuture.newFuture(callBack);
        //Return back id
        future.request.setParameters(ID, id);
        requestsMap.put(id, future);
        requestController.postRequest(future);
        return future;
    }

    public String getID() {
        return generateID();
    }

    /**
     * Cancellation is rechecked before each stage, because the future can be cancelled between the
     * background step and the main-thread step.
     */
    class CallBackHandler extends AsyncTask<AbstractJMessage, Void, AbstractJMessage> {
        final RequestFuture future;

        public CallBackHandler(RequestFuture future) {
            this.future = future;
        }

        @Override
        protected AbstractJMessage doInBackground(AbstractJMessage... params) {
            AbstractJMessage result;
            if (!future.isCancelled()) {
                future.request.getCallBack().onBackground(params[0]);
            }
            result = params[0];
            return result;
        }

        @Override
        protected void onPostExecute(AbstractJMessage result) {
            if (!future.isCancelled()) {
                // The parsed response's isSuccess chooses between onSuccess and onError.
                if (result.isSuccess()) {
                    future.request.getCallBack().onSuccess(result);
                } else {
                    future.request.getCallBack().onError(result);
                }
            }
        }

    }

    /**
     * Removal by the request's own id, used by the deadline check; it returns null when the
     * response path already removed the entry.
     */
    Future<AbstractJMessage> remove(AbstractJMessage request) {
        Log.d("REQUEST_CONTROL", " Future<AbstractJMessage> remove ID:[" + request.getID() + "]");
        return requestsMap.remove(request.getID());
    }

    public boolean isEmpty() {
        return requestsMap.isEmpty();
    }

    public int size() {
        return requestsMap.size();
    }
}
