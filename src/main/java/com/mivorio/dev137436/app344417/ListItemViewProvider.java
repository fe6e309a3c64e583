/*
 * Maps the five ViewProvider roles onto firstView through fifthView of a ListItemBinding, in the
 * order image, title, summary, share, content. Each method casts the binding, so any other binding
 * type throws ClassCastException.
 */
package com.mivorio.dev137436.app344417;

import android.view.View;

public final class ListItemViewProvider implements ViewProvider {
    @Override
    public final View getImageView(android.databinding.ViewDataBinding binding) {
        return ((ListItemBinding) binding).firstView;
    }

    @Override
    public final View getTitleView(android.databinding.ViewDataBinding binding) {
        return ((ListItemBinding) binding).secondView;
    }

    @Override
    public final View getSummaryView(android.databinding.ViewDataBinding binding) {
        return ((ListItemBinding) binding).thirdView;
    }

    @Override
    public final View getShareView(android.databinding.ViewDataBinding binding) {
        return ((ListItemBinding) binding).fourthView;
    }

    @Override
    public final View getContentView(android.databinding.ViewDataBinding binding) {
        return ((ListItemBinding) binding).fifthView;
    }
}
