/*
 * Adds to NestedScrollWebView a check of whether the page can still scroll horizontally in a given
 * direction.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollInDirection(int direction) {
        int xOffset = computeHorizontalScrollOffset();
        int xRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (xRange == 0)
            return false;
        // Any non-negative direction tests rightward room: range 1000 with extent 400 gives 600,
        // so offset 599 already reports false.
        if (direction < 0)
            return xOffset > 0;
        else
            return xOffset < (xRange - 1);
    }

}
