/*
 * Keeps one cursor for all rows. The position-based onBindViewHolder moves it to the row and
 * passes it to the subclass's cursor-based overload, so the subclass reads the current row without
 * handling positions. A null cursor gives zero rows, and changeCursor redraws every row.
 */
package com.mivorio.dev137436.app344417;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A list adapter over the rows of a cursor; the subclass binds the row the cursor is moved to.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    /** Shows the rows of the given cursor, or none; the loader that made the cursor closes it. */
    public void changeCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        cursor.moveToPosition(position);
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
