package com.mivorio.dev137436.app344417;

/** Marks an object that watches one list row (ItemViewHolder.listeners). */
public interface ItemObserver {
}
