/*
 * Builds a holder for a parent view from a context and an inflater; ViewAdapter.create calls it
 * for each new row.
 */
package com.evvolor.market.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

@FunctionalInterface
public interface ViewHolderFactory<E> {
    E createViewHolder(Context context, LayoutInflater layoutInflater, ViewGroup parent);
}
