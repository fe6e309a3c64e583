/*
 * Wraps an inflated grid_item view tree: the constructor walks the tree once through mapBindings,
 * keeps the five views it finds by id as final fields so row code reaches them without
 * findViewById, and tags the root so the binding can be looked up from the view later. The
 * variable setter only stores the holder and executeBindings does nothing, so a rebind changes no
 * view and there is never pending work.
 */
package com.mivorio.dev137436.app344417;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binding of R.layout.grid_item, written as the data binding compiler writes one: it finds the
 * row's five views by id and holds variable 26, the row's ItemViewHolder. The layout binds no
 * expressions.
 */
public class GridItemBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the array that mapBindings fills; slots 1 to 5 match the
     * five fields below.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.firstView, 1);
        sViewsWithIds.put(R.id.secondView, 2);
        sViewsWithIds.put(R.id.thirdView, 3);
        sViewsWithIds.put(R.id.fourthView, 4);
        sViewsWithIds.put(R.id.fifthView, 5);
    }

    public final ImageView firstView;
    public final TextView secondView;
    public final TextView thirdView;
    public final ImageButton fourthView;
    public final View fifthView;
    private ItemViewHolder mHolder;

    public GridItemBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observable local fields, so onFieldChange is never asked about one.
        super(bindingComponent, root, 0);
        // Six slots so that indices 1 to 5 fit; a view missing from the layout leaves its slot
        // null, and the cast below then stores null.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, null, sViewsWithIds);
        this.firstView = (ImageView) bindings[1];
        this.secondView = (TextView) bindings[2];
        this.thirdView = (TextView) bindings[3];
        this.fourthView = (ImageButton) bindings[4];
        this.fifthView = (View) bindings[5];
        // Attaches this binding to root, where DataBindingUtil.getBinding finds it again.
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
        // Schedules executeBindings, which binds nothing here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 26 is known; any other id returns false so the caller can tell the variable was
        // not taken. A value that is not an ItemViewHolder throws ClassCastException.
        if (variableId == 26) {
            mHolder = (ItemViewHolder) variable;
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    public static GridItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new GridItemBinding(null, inflater.inflate(R.layout.grid_item, root, attachToRoot));
    }
}
