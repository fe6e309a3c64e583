/*
 * Ad placement that never takes part: its priority is 0 and it is never active. It never shows,
 * and loadInto returns false without touching the container.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdPlacement extends AbstractAdPlacement {
    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean isActive() {
        return false;
    }

    @Override
    protected final boolean shouldShow(Activity activity, View title) {
        return false;
    }

    @Override
    public final boolean loadInto(Activity activity, ViewGroup container, AdConfig.AdPosition position) {
        return false;
    }
}
