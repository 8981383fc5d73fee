/*
 * Keeps a cache of outgoing payloads by id and resends them over the client's WebSocket, using one
 * single-thread scheduled executor shared through ServiceHolder. start launches a ResendTask. Each
 * pass walks a snapshot of the cache, sends or advances each payload according to its status, and
 * then calls checkQueue. checkQueue schedules a CheckedQueueTask 3 seconds later, which calls
 * start again while the cache still holds entries, so resending keeps going as long as anything
 * remains cached.
 */
package im.sum.connections.control.messages;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import im.sum.chat.Utils;
import im.sum.connections.BaseClient;
import im.sum.connections.Payload;
import im.sum.utils.Log;

import java.util.Map;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MessageQueueResend {

    public static final String TAG = MessageQueueResend.class.getSimpleName();

    private final BaseClient client;
    /**
     * Payloads keyed by id stay here until remove(id) is called, so every pass sees them again.
     * The concurrent map lets put and remove run on other threads while a pass copies its values.
     */
    private Map<String, Payload> cache = new ConcurrentHashMap<>();
    private ReentrantLock lock = new ReentrantLock();
    private ListenableFuture<?> currentTask;
    private ListenableScheduledFuture<?> currentQueueChecker;


    public MessageQueueResend(BaseClient client) {
        this.client = client;
    }

    /**
     * The first call submits one immediate pass. Later calls replace the task only after it has
     * finished, and then with a repeating schedule.
     */
    public void start() {
        if (currentTask == null) {
            Log.d("TestingDebugQueue", "MessageQueueResend task null");
            currentTask = ServiceHolder.SCHEDULED_EXECUTOR_SERVICE()
                    .submit(new ResendTask());
        } else {
            Log.d("TestingDebugQueue", "MessageQueueResend task not null");
            if (currentTask.isDone()) {
                Log.d("TestingDebugQueue", "isDone");
                // First run is 3 seconds from now, then every 7 seconds. This future does not
                // complete while it keeps repeating, so further calls leave it in place.
                currentTask = ServiceHolder.SCHEDULED_EXECUTOR_SERVICE()
                        .scheduleAtFixedRate(
                                new ResendTask(),
                                3,
                                7,
                                TimeUnit.SECONDS);
            }
        }
    }


    /**
     * Schedules a single CheckedQueueTask 3 seconds out unless an earlier one is still pending, so
     * repeated calls do not stack checks.
     */
    public void checkQueue() {
        if (currentQueueChecker == null) {
            currentQueueChecker = ServiceHolder.SCHEDULED_EXECUTOR_SERVICE()
                    .schedule(
                            new CheckedQueueTask(),
                            3,
                            TimeUnit.SECONDS);
        } else
            if (currentQueueChecker.isDone())
                currentQueueChecker = ServiceHolder.SCHEDULED_EXECUTOR_SERVICE()
                                                   .schedule(
                                                           new CheckedQueueTask(),
                                                           3,
                                                           TimeUnit.SECONDS);
    }

    /**
     * Restarts resending when the cache still holds payloads. It runs on the shared executor as a
     * plain Runnable, not on a Timer.
     */
    class CheckedQueueTask extends TimerTask {
        @Override
        public void run() {
            android.util.Log.d(TAG, "CheckedQueueTask " + cache.size());
            if (cache.size() > 0)
                start();

        }
    }

    class ResendTask extends TimerTask {

        @Override
        public void run() {
            final long start = System.currentTimeMillis();
            try {
                lock.tryLock(3, TimeUnit.SECONDS);

                long t = System.currentTimeMillis() - start;
                android.util.Log.d(TAG, "116 time: " + t);

                // Works on a copy of the cache values, so payloads put or removed during the pass
                // do not change this loop.
                Queue<Payload> cacheQueue =
                        new LinkedBlockingQueue<>(cache.values());

                android.util.Log.d(TAG, "ResendTask " + cacheQueue.size());

                // With no socket, or with isConnectedSUM false, nothing is sent; the cache is kept
                // and the next scheduled check retries.
                if (client.getWebSocketConnection() != null && client.isConnectedSUM) {
                    Payload temp;

                    android.util.Log.d(TAG, "117, queue size: " + cacheQueue.size());
                    while (cacheQueue.size() > 0) {
                        android.util.Log.d(TAG, "118, queue size: " + cacheQueue.size());
                        temp = cacheQueue.peek();

                        // Status cycle per pass: PREPARED is sent and becomes WAIT, WAIT is sent
                        // again on each pass, DELIVERED becomes POST_DELIVERED, and POST_DELIVERED
                        // becomes PREPARED. For example, a delivered payload still cached is sent
                        // again two passes later unless remove(id) drops it first.
                        if (temp.getStatus() == Payload.Status.PREPARED) {
                            android.util.Log.d(TAG, "122");
                            temp.setStatus(Payload.Status.WAIT);

                            if (temp instanceof MessagePayload)
                                client.getWebSocketConnection().send(((MessagePayload) temp).item);
                            else client.getWebSocketConnection().send(((BinaryPayload) temp).item);

                            client.getWebSocketConnection().ping(temp.id);

                        } else if (temp.getStatus() == Payload.Status.WAIT) {
                            if (temp instanceof MessagePayload)
                                client.getWebSocketConnection().send(((MessagePayload) temp).item);
                            else client.getWebSocketConnection().send(((BinaryPayload) temp).item);

                            client.getWebSocketConnection().ping(temp.id);
                        } else if (temp.getStatus() == Payload.Status.DELIVERED) {
                            android.util.Log.d(TAG, "132");
                            temp.setStatus(Payload.Status.POST_DELIVERED);
                        } else if (temp.getStatus() == Payload.Status.POST_DELIVERED) {
                            android.util.Log.d(TAG, "135");
                            temp.setStatus(Payload.Status.PREPARED);
                        } else if (temp.getStatus() == Payload.Status.IGNORED) {
                            android.util.Log.d(TAG, "137");
                            // IGNORED payloads keep their status and are sent and pinged on every
                            // pass. They are cast to MessagePayload, the type whose constructor
                            // sets this status.
                            client.getWebSocketConnection().send(((MessagePayload) temp).item);
                            client.getWebSocketConnection().ping(temp.id);
                        }
                        cacheQueue.remove();
                    }

                    t = System.currentTimeMillis() - start;
                    android.util.Log.d(TAG, "148 time: " + t);
                } else
                    android.util.Log.d(TAG, "140");

            } catch (InterruptedException e) {
                android.util.Log.d(TAG, "ResendTask exception", e);
            } catch (Exception e) {
                android.util.Log.d(TAG, "157 EXCEPTION " + e);
                Utils.writeLog(TAG, e);
            }
            finally {
                long t = System.currentTimeMillis() - start;
                android.util.Log.d(TAG, "148 time: " + t);
                lock.unlock();
                t = System.currentTimeMillis() - start;
                android.util.Log.d(TAG, "148 time: " + t);
            }

            long t = System.currentTimeMillis() - start;
            android.util.Log.d(TAG, "163 time: " + t);

            // Runs after the finally block, so a follow-up check is scheduled after every pass,
            // including passes that threw.
            checkQueue();

            t = System.currentTimeMillis() - start;
            android.util.Log.d(TAG, "166 time: " + t);
        }
    }

    public void remove(String id) {
        cache.remove(id);
    }

    public void put(String id, final Payload cachedItem) {
        cache.put(id, cachedItem);
    }

    /**
     * Holds one single-thread scheduled executor shared by all instances, so resend passes and
     * queue checks run one at a time.
     */
    public static final class ServiceHolder {

        private static ListeningScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE =
                MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());

        /**
         * Synchronized. It replaces a null or shut-down executor with a new one, so callers after
         * shutdown get a working service.
         */
        public static
        final synchronized ListeningScheduledExecutorService
        SCHEDULED_EXECUTOR_SERVICE() {
            if (SCHEDULED_EXECUTOR_SERVICE == null) {
                SCHEDULED_EXECUTOR_SERVICE =
                        MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
            } else if (SCHEDULED_EXECUTOR_SERVICE.isShutdown()) {
                SCHEDULED_EXECUTOR_SERVICE =
                        MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
            }
            return SCHEDULED_EXECUTOR_SERVICE;
        }

        /**
         * Shuts down the current executor and clears the field; the next accessor call creates a
         * new one.
         */
        public static synchronized void shutdown() {
            if (SCHEDULED_EXECUTOR_SERVICE != null) {
                SCHEDULED_EXECUTOR_SERVICE.shutdown();
                SCHEDULED_EXECUTOR_SERVICE = null;
            }
        }
    }
}
