/*
 * Inactive ad placement with priority 0. Its shouldShow and loadInto both return false, and
 * loadInto leaves the container untouched.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdPlacementAlt extends AbstractAdPlacement {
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
