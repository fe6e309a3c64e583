/*
 * Returns the view that shows an item's image within a binding.
 */
package com.mivorio.dev137436.app344417;

import android.view.View;

public interface ItemImageProvider {
    View getItemImageViewFromBinding(android.databinding.ViewDataBinding binding);
}
