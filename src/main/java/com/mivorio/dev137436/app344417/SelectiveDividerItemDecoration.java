/*
 * Adds dividers and edge padding to RecyclerView items, and each item's view holder can choose its
 * own divider through DividerAware. getItemOffsets reserves the space: leading padding on the
 * first counted item, trailing padding on the last, and, for items past position 0 that want a
 * divider, the divider's thickness plus defaultPadding in front of the item. onDraw then paints
 * the divider in that gap, so both methods must apply the same position test and the same
 * shouldDrawDivider test. The orientation fixed in the constructor decides whether gaps and
 * dividers fall on the top edge or the left edge.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Taken from the theme's listDivider attribute; its intrinsic height or width sets both the
     * reserved gap and the painted thickness.
     */
    private Drawable divider;
    /**
     * Set to true by the constructor, so position 1 rather than position 0 gets the leading
     * padding.
     */
    private boolean skipFirstItem;
    private int orientation;
    /**
     * Decides the divider for holders that do not implement DividerAware; as a Java field it
     * starts false.
     */
    private boolean showDividerByDefault;
    /**
     * The material_padding dimension, added before every divider; padding starts equal to it and
     * is the outer margin for the first and last items.
     */
    private int defaultPadding;
    private int padding;

    /**
     * The TypedArray is recycled before orientation is checked, so an invalid orientation throws
     * only after the array has been released.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != RecyclerView.VERTICAL && orientation != RecyclerView.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstItem = true;
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;
    }

    /**
     * A holder's own isDividerEnabled answer takes priority over showDividerByDefault.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        boolean shouldDraw = false;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerAware) {
            shouldDraw = ((DividerAware) holder).isDividerEnabled();
        } else {
            shouldDraw = showDividerByDefault;
        }
        return shouldDraw;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example, vertical, with skipFirstItem set, five items, padding and defaultPadding both
        // 16, a divider 2 high and every divider enabled: position 0 gets no offsets; position 1
        // gets top 16+16+2=34; position 4 gets top 16+2=18 and bottom 16.
        int position = parent.getChildLayoutPosition(view);
        // With skipFirstItem the leading margin goes on position 1 instead of 0
        boolean isFirst = (position == (skipFirstItem ? 1 : 0));
        // The first item can never also be the last, so with two items position 1 gets leading
        // padding but no trailing padding.
        boolean isLast = !isFirst && (position == (parent.getAdapter().getItemCount() - 1));

        int beginMargin = isFirst ? padding : 0;
        int endMargin = isLast ? padding : 0;

        // Position 0 never gets a divider; defaultPadding is added on top of any leading padding
        // the item already has.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            beginMargin += defaultPadding;
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The gap in front of the item holds beginMargin plus the divider thickness, and
                // endMargin goes after it.
                outRect.set(0, beginMargin + divider.getIntrinsicHeight(), 0, endMargin);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(beginMargin + divider.getIntrinsicWidth(), 0, endMargin, 0);
            }
        } else {
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, beginMargin, 0, endMargin);
            } else {
                outRect.set(beginMargin, 0, endMargin, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the parent between its padding edges. Because this is onDraw, they are
        // painted beneath the item views.
        if (orientation == RecyclerView.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dh = divider.getIntrinsicHeight();

            // Index 0 is the first attached child, which is not necessarily adapter position 0, so
            // the position is checked as in getItemOffsets.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding the translation, rounded by +0.5f, keeps the divider moving with an
                    // animating item. The divider ends where the gap reserved above the item does.
                    final int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int top = bottom - dh;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dw = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case along x: the divider's right edge meets the item's
                    // left edge minus its left margin, shifted by the rounded translation.
                    final int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int left = right - dw;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }


    // An interface for the item to indicate whether divider should be drawn.
    public interface DividerAware {
        /**
         * Consulted for each attached child, both when offsets are computed and when dividers are
         * drawn, so the answer should stay the same between the two.
         */
        boolean isDividerEnabled();
    }
}
