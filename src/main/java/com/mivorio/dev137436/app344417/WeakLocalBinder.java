/*
 * Binder that holds its service only weakly, so the binder does not keep that service reachable.
 */
package com.mivorio.dev137436.app344417;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class WeakLocalBinder<S> extends Binder {
    private String tag = "LocalBinder";

    WeakReference<S> reference;

    public WeakLocalBinder(S service) {
        reference = new WeakReference<>(service);
    }
}
