/*
 * Calls an optional listener right after the superclass finishes each layout pass, so values that
 * depend on the laid-out text are ready when the listener runs. Only one listener is held. Setting
 * a new one replaces it, and setting null stops the calls.
 */
package im.sum.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports each finished layout, when its line count is known.
 */
public class LayoutedTextView extends TextView {

    private OnLayoutListener onLayoutListener;

    public interface OnLayoutListener {
        void onLayouted(TextView view);
    }

    public LayoutedTextView(Context context) {
        super(context);
    }

    public LayoutedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (onLayoutListener != null) {
            onLayoutListener.onLayouted(this);
        }
    }
}
