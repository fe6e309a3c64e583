/*
 * A TextView that always reports itself as focused and passes only focus gains, from the view or
 * from its window, on to TextView. As a result, behaviour that depends on focus, such as a
 * marquee, stays active once it starts.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Focus loss is ignored so the marquee keeps scrolling.
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is dropped in the same way, so only a gain reaches TextView.
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Returning true in every case makes TextView treat the view as focused even before any focus
     * event has arrived.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
