/*
 * Declares the four steps that every banner placement supplies. AdLoader sorts a copy of its
 * placements by getPriority, highest first, and calls isActive, shouldShow and loadInto on each in
 * that order, stopping at the first that loads.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** A place that an ad network fills with a banner; AdLoader tries the active ones by priority. */
public abstract class AbstractAdPlacement {
    protected abstract int getPriority();

    protected abstract boolean isActive();

    /** title is the screen's toolbar, or null. */
    protected abstract boolean shouldShow(Activity activity, View title);

    /** True when an ad was loaded into the container. */
    public abstract boolean loadInto(Activity activity, ViewGroup container, AdConfig.AdPosition position);
}
