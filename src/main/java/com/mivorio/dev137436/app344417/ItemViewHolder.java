package com.mivorio.dev137436.app344417;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.f.b_2;

import java.util.Set;

/**
 * Ties a binding to a RecyclerView row and carries the model that the row currently shows.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder implements ModelHolder {
    /**
     * Observers registered for this row; the set starts empty and callers add to it directly.
     */
    public Set<ItemObserver> listeners = new android.support.v4.f.b<>();

    public final android.databinding.k binding;
    private b_2 model;

    public ItemViewHolder(android.databinding.k binding) {
        super(binding.b);
        this.binding = binding;
        // expose this holder to the layout as data binding variable 26
        binding.a(26, this);
    }

    @Override
    public final b_2 getModel() {
        return model;
    }

    @Override
    public final void setModel(b_2 newModel) {
        model = newModel;
    }
}
