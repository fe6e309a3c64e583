/*
 * Feeds a pager one fragment per cursor row. getItem moves the shared cursor to the page's row
 * before handing it to createFragment, so the subclass must read what it needs during that call;
 * the next getItem moves the cursor again.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page a cursor row; the subclass makes each page's fragment from the cursor, moved to the
 * page's row.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // A null cursor reports zero pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    /** Pages the given cursor, or nothing; the loader that made the cursor closes it. */
    public void changeCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }
}
