/*
 * Lets item code fetch the image, title, summary, share and content views from a row binding
 * without knowing its concrete type.
 */
package com.mivorio.dev137436.app344417;

import android.view.View;

public interface ViewProvider {
    View getImageView(android.databinding.ViewDataBinding binding);

    View getTitleView(android.databinding.ViewDataBinding binding);

    View getSummaryView(android.databinding.ViewDataBinding binding);

    View getShareView(android.databinding.ViewDataBinding binding);

    View getContentView(android.databinding.ViewDataBinding binding);
}
