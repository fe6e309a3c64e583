/*
 * Maps the five ViewProvider roles onto the views of a GridItemBinding. The image comes from
 * firstView, then title, summary and share in order, and the content from fifthView. Each method
 * casts the binding, so passing any other binding type throws ClassCastException.
 */
package com.mivorio.dev137436.app344417;

import android.view.View;

public final class GridItemViewProvider implements ViewProvider {
    @Override
    public final View getImageView(android.databinding.ViewDataBinding binding) {
        return ((GridItemBinding) binding).firstView;
    }

    @Override
    public final View getTitleView(android.databinding.ViewDataBinding binding) {
        return ((GridItemBinding) binding).secondView;
    }

    @Override
    public final View getSummaryView(android.databinding.ViewDataBinding binding) {
        return ((GridItemBinding) binding).thirdView;
    }


    @Override
    public final View getShareView(android.databinding.ViewDataBinding binding) {
        return ((GridItemBinding) binding).fourthView;
    }

    @Override
    public final View getContentView(android.databinding.ViewDataBinding binding) {
        return ((GridItemBinding) binding).fifthView;
    }
}
