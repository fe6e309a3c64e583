/*
 * Recycler view holder that keeps its row's data binding and exposes itself to that layout. It
 * carries a Glide Request as its model through the ModelHolder getter and setter.
 */
package com.mivorio.dev137436.app344417;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements ModelHolder {
    public Set<ItemObserver> listeners = new android.support.v4.util.ArraySet<>();

    public final android.databinding.ViewDataBinding binding;
    /**
     * Stays null until setModel is called; the holder only stores the value.
     */
    private Request model;

    public ItemViewHolder(android.databinding.ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // expose this holder to the layout as data binding variable 26
        binding.setVariable(26, this);
    }

    @Override
    public final Request getModel() {
        return model;
    }

    @Override
    public final void setModel(Request newModel) {
        model = newModel;
    }
}
