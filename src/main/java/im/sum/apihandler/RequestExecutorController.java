/*
 * Runs a deadline check for each sent request on its own HandlerThread. postRequest starts the
 * thread on demand and queues a ControlTask to run after the request's waiting time. When the task
 * runs, it drops the request from the RequestsExecutor map if the request was cancelled, is dead,
 * or got no response, and reports the last case through onResponseTimeOut. After each check the
 * thread is quit if the map is empty, and the next postRequest starts a new one. One ReentrantLock
 * guards the start and stop state; because it is reentrant, start and cancel can run while it is
 * held.
 */
package im.sum.apihandler;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import im.sum.utils.Log;
import im.sum.utils.Timer;

import java.util.concurrent.locks.ReentrantLock;

public class RequestExecutorController implements ExecutorController {
    public static final String TAG = RequestExecutorController.class.getSimpleName();

    private final RequestsExecutor executor;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * True between start and cancel; postRequest reads it to decide whether a new thread and
     * handler are needed.
     */
    private boolean isStarted;

    private ReentrantLock reentrantLock;

    public RequestExecutorController(RequestsExecutor executor) {
        this.executor = executor;
        reentrantLock = new ReentrantLock();
    }

    @Override
    public void postRequest(RequestFuture requestFuture) {
        reentrantLock.lock();
        try {
            Log.d(TAG, "postRequest [" + isStarted + "] " + requestFuture.request);
            if (!isStarted) start();
            // The task fires once the request's waiting time has passed since posting, and it runs
            // on the handler thread, not the caller's.
            handler.postDelayed(new ControlTask(requestFuture), requestFuture.request.getWaitingTime());
        } finally {
            reentrantLock.unlock();
        }
    }

    @Override
    public void initialize(Context context) {
        Log.d(TAG, "initialize: " + context);
        reentrantLock.lock();
        try {
            // Starts only when no live thread exists; start also checks isStarted, so repeated
            // calls create no second thread.
            if (handlerThread != null && handlerThread.isAlive()) {
                //Do nothing
            } else {
                start();
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    private void start() {
        Log.d(TAG, "start");
        reentrantLock.lock();
        try {
            if (!isStarted) {
                // A quit HandlerThread can't be restarted, so each start builds a new thread and a
                // Handler bound to its looper.
                handlerThread = new HandlerThread(TAG);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
                isStarted = true;
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    public void cancel() {
        Log.d(TAG, "cancel");
        reentrantLock.lock();
        try {
            // quitSafely lets messages that are already due finish and drops delayed ones; quit
            // drops every pending message. In both cases, deadline tasks still queued for later
            // never run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
                isStarted = false;
            } else {
                handlerThread.quit();
                isStarted = false;
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * One-shot deadline check for a single future; the Timer only measures how long the check
     * takes, for the log.
     */
    class ControlTask implements Runnable {
        private final RequestFuture requestFuture;
        Timer timer = new Timer();

        private ControlTask(RequestFuture request) {
            this.requestFuture = request;
        }

        @Override
        public void run() {
            timer.start();
            Log.d(TAG, "ControlTask " + requestFuture.request);

            // Done or cancelled means the deadline is no longer needed; a done entry is removed
            // here only if its request reports itself dead.
            if (requestFuture.isCancelled() || requestFuture.isDone()) {
                //remove request from map
                if (requestFuture.isCancelled()) {
                    executor.remove(requestFuture.request);
                }
                //Remove from map because request has to live for a time and will be removed by RequestExecutor
                if (requestFuture.request.isDead()) {
                    executor.remove(requestFuture.request);
                }
            } else {
                // Neither done nor cancelled counts as a timeout. The entry is dropped first, so a
                // late response finds no future, and then the callback is told.
                executor.remove(requestFuture.request);
                Invoker invoker = requestFuture.request.getCallBack();
                if (invoker != null) {
                    invoker.onResponseTimeOut(requestFuture.request);
                }
            }
            reentrantLock.lock();
            try {
                // Checked under the lock, so a concurrent postRequest either sees the thread still
                // running or restarts it after this cancel.
                if (executor.isEmpty()) {
                    Log.d(TAG, "isEmpty " + requestFuture.request);
                    cancel();
                } else {
                    Log.d(TAG, "size: " + executor.size());
                }
            } finally {
                reentrantLock.unlock();
            }
            timer.stop();
            Log.d(TAG, "timer " + timer);
        }
    }
}
