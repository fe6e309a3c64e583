/*
 * WebView that acts as a nested scrolling child. It offers vertical drags to a scrolling parent
 * before and after scrolling its own content. Each NestedScrollingChild method delegates to a
 * NestedScrollingChildHelper, using type 0 for touch. onTouchEvent keeps lastMotionY and
 * nestedOffsetY, the total distance the parent has moved this view since the last down event. It
 * passes WebView a copy of the event shifted by that amount, so the page's own drag tracking
 * ignores movement caused by the parent.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Reused output array; index 1 holds the vertical distance the parent consumed in pre-scroll.
	 */
	private final int[] scrollConsumed = new int[2];
	/**
	 * Reused output array; index 1 holds how far the parent moved this view in the window.
	 */
	private final int[] scrollOffset = new int[2];
	/**
	 * Sum of the window shifts since ACTION_DOWN, applied to each copied event.
	 */
	private int nestedOffsetY;
	/**
	 * Last touch y, corrected for window shifts, used to compute each move's delta.
	 */
	private int lastMotionY;
	private NestedScrollingChildHelper nestedScrollHelper;
	
	/**
	 * The helper must exist before setNestedScrollingEnabled, because that override delegates to
	 * it.
	 */
	private void initScrollHelper() {
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollHelper();
	}

	public NestedScrollWebView(Context context) {
		super(context);
		initScrollHelper();
	}
	
	@Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }
    
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
    
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }
    
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }
    
    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent(0);
    }
    
    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // The MOVE, up, cancel and pointer paths pass this copy, shifted by nestedOffsetY, to the
        // WebView. The down path passes the original event, as nestedOffsetY is zero there.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        
        int eventY = (int) event.getY();
        trackedEvent.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                // start NestedScroll
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                // Pass the event to the webkit code
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved up. Example: lastMotionY 500 and eventY
                // 480 give deltaY 20; if the parent consumes 15 and shifts the view by -15, deltaY
                // becomes 5 and nestedOffsetY becomes -15.
                int deltaY = lastMotionY - eventY;

                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();

                // Continuing the example: 480 - (-15) = 495, so the next move is measured in the
                // shifted frame.
                lastMotionY = eventY - scrollOffset[1];
                // Scroll y is clamped at 0. Example: oldY 0 and deltaY -10 give dyConsumed 0 and
                // dyUnconsumed -10, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // The parent may scroll the leftover distance and move this view again, so the
                // tracking point and the copy are shifted once more.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // Pass the event to the webkit code
                returnValue = super.onTouchEvent(trackedEvent);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // abort when coming from a pointer event
                stopNestedScroll();
                returnValue = super.onTouchEvent(trackedEvent);
                break;
        }
        // Only the copy is recycled; the original event belongs to the caller.
        trackedEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enable) {
        nestedScrollHelper.setNestedScrollingEnabled(enable);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll(0);
    }
    
}
