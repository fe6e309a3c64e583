package com.mivorio.dev137436.app344417;

import android.view.View;

/**
 * Implementations cast the binding to one layout's binding class, so a binding from another layout
 * fails with ClassCastException.
 */
public interface ViewProvider {
    View getFirstView(android.databinding.k binding);

    View getSecondView(android.databinding.k binding);

    View getThirdView(android.databinding.k binding);

    View getFourthView(android.databinding.k binding);

    View getFifthView(android.databinding.k binding);
}
