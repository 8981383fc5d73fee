/*
 * Contract for deferred push actions: future() runs the action, with an activation flag and a tag.
 */
package im.sum.notifications.futuretask;

public interface FutureTask {

    String TAG = FutureTask.class.getSimpleName();

    void future();

    boolean isActivated();

    void setActivated(boolean activated);

    String getTag();

}
