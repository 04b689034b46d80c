/*
 * Generic RecyclerView adapter that keeps a list of items and binds each one to a ViewHolder
 * through its bind method. create builds an anonymous subclass whose holders come from a
 * ViewHolderFactory, given the context, the adapter's inflater and the parent. addData merges new
 * items at the head or tail, skipping any already present, and asks for a full refresh only when
 * something was added; clearItems swaps in an empty list and refreshes.
 */
package com.evvolor.market.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewAdapter<T, E extends ViewHolder>
        extends RecyclerView.Adapter
{
    private List<T> items = new ArrayList<>();
    private List<T> pendingItems = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    /**
     * The constructor is package-private, so code outside this package gets instances through
     * create.
     */
    ViewAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public static <T, E extends ViewHolder> ViewAdapter
    create(Context context, ViewHolderFactory<E> factory) {
        // The anonymous subclass routes onCreateViewHolder through newViewHolder and the factory.
        return new ViewAdapter<T, E>(context) {
            @NonNull
            public E newViewHolder(@NonNull ViewGroup parent, int viewType) {
                return factory.createViewHolder(context, super.inflater, parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The unchecked cast to E holds because the holders this adapter creates all come
                // from the factory.
                super.bindItem((E)holder, position);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder
            onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return newViewHolder(parent, viewType);
            }
        };
    }

    public void clearItems() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void bindItem(@NonNull E holder, int position) {
        holder.bind(items.get(position));
    }

    // Append duplicate prevention
    public void addData(List<T> newList, boolean toHead) {
        // An empty list does nothing and sends no notification.
        if (newList.size() > 0) {
            LogUtil.debug("AH:ViewAdapter", "addData & has data");
            int i = 0;
            boolean dataChanged = false;

            for (T item: newList) {
                // contains compares by equals and scans the whole list, so item types need a
                // meaningful equals, and a merge costs up to items times new items comparisons; a
                // repeat inside newList is also skipped once its first copy is added.
                if (!this.items.contains(item)) {
                    // With toHead, i keeps new items in their given order at the front: adding [a,
                    // b] to [x] gives [a, b, x], not [b, a, x].
                    if (toHead) {
                        this.items.add(i, item);
                        i++;
                    } else {
                        this.items.add(item);
                    }

                    dataChanged = true;
                }
            }

            // One full-refresh notification per call, however many items were added.
            if (dataChanged) {
                LogUtil.debug("AH:ViewAdapter", "addData & notify data changed");
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast assumes the holders bound here were created as type E.
        bindItem((E)holder, position);
    }
}
