package im.sum.systemevent.eventhandlers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.google.common.base.Preconditions;

import im.sum.store.Account;

/**
 * BaseHandler.java
 * <p>
 *     Base broadcast event handling. Override should be occur only with needed broadcast listeners.
 *
 * </p>
 *
 * @see android.content.BroadcastReceiver
 * @see <a href="http://developer.android.com/reference/android/content/BroadcastReceiver.html">Base class for code that receives and handles broadcast intents sent by {@link android.content.Context#sendBroadcast(android.content.Intent)}.</a>
 */
public abstract class BaseHandler extends BroadcastReceiver {

    private String handlerTag;

    private boolean isRegistrated = false;
    private Service registredEntity;

    protected Account account;
    private IntentFilter intentFilter;


    /**
     * Default constructor with full initialization.
     * @param handlerTag tag for this broadcast handler, also used as the intent filter action
     */
    @Deprecated
    public BaseHandler(String handlerTag) {
        // A null tag throws NullPointerException here instead of producing a filter with no
        // action.
        Preconditions.checkNotNull(handlerTag, "HandleTAG is NULL");
        this.setHandlerTag(handlerTag);
        // The tag is also the single action this handler's filter matches.
        this.setIntentFilter(new IntentFilter(handlerTag));
    }

    public String getHandlerTag() {
        return this.handlerTag;
    }

    /**
     * Only the tag changes here; the intent filter keeps the action given to the constructor.
     */
    public void setHandlerTag(String tag) {
        this.handlerTag = tag;
    }

    public void setRegistrated(boolean isRegistrated) {
        this.isRegistrated = isRegistrated;
    }

    public void setRegistredEntity(Service registredActivity) {
        this.registredEntity = registredActivity;
    }

    public IntentFilter getIntentFilter() {
        return this.intentFilter;
    }

    /**
     * Replacing the filter leaves the handler tag as it was, so the two can differ.
     */
    public void setIntentFilter(IntentFilter intentFilter) {
        this.intentFilter = intentFilter;
    }
}
