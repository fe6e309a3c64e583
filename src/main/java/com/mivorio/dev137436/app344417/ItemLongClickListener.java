/*
 * Callback receiving the long-clicked view and its holder, returning a boolean.
 */
package com.mivorio.dev137436.app344417;

import android.view.View;

public interface ItemLongClickListener {
    boolean onItemLongClick(View view, ItemViewHolder holder);
}
