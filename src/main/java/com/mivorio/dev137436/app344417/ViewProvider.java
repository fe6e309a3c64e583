package com.mivorio.dev137436.app344417;

import android.view.View;

/**
 * Implementations cast the binding to one layout's binding class, so a binding from another layout
 * fails with ClassCastException.
 */
public interface ViewProvider {
    View getFirstView(android.databinding.ViewDataBinding binding);

    View getSecondView(android.databinding.ViewDataBinding binding);

    View getThirdView(android.databinding.ViewDataBinding binding);

    View getFourthView(android.databinding.ViewDataBinding binding);

    View getFifthView(android.databinding.ViewDataBinding binding);
}
