/*
 * Callback receiving the clicked view and the holder of its item.
 */
package com.mivorio.dev137436.app344417;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}
