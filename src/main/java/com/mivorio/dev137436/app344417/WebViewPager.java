/*
 * A ViewPager that lets ExtendedWebView children decide by themselves whether they can still
 * scroll, so a page swipe starts only once the web content can move no further in that direction.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

//
// Subclass to allow horizontal swiping once the web page stops scrolling
//
public class WebViewPager extends ViewPager 
{
    public WebViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean result = false;
        
    	if(v instanceof ExtendedWebView) {
    		// The web view decides from -dx alone, without the checkV flag or the x, y hit test
    		// that the base method uses for other views.
    		result = ((ExtendedWebView)v).canScrollInDirection(-dx);
    	} else {
    		result = super.canScroll(v, checkV, dx, x, y);
    	}
    	
    	return result;
    } 
}
