/*
 * Calls a load-more callback when a RecyclerView stops scrolling with its last adapter item
 * visible. onScrolled records the last visible position from the layout manager on every scroll,
 * and onScrollStateChanged reads that record only once the state turns idle.
 */
package com.evvolor.market.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class OnScrollListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;

    private OnLoadMoreListener loadMoreListener;

    /**
     * Stays NO_POSITION (-1) until the first onScrolled call.
     */
    private int lastVisiblePosition = RecyclerView.NO_POSITION;

    public OnScrollListener(
            LinearLayoutManager layoutManager, OnLoadMoreListener loadMoreListener
    ) {
        this.layoutManager = layoutManager;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState != RecyclerView.SCROLL_STATE_IDLE) { return; }

        // Positions are zero-based, so with 20 items the last is 19 and 19 + 1 equals the count;
        // before any scroll, -1 + 1 is 0, which matches only an empty adapter.
        int lastItemPosition = lastVisiblePosition + 1;
        int adapterItemCount = recyclerView.getAdapter().getItemCount();

        if (lastItemPosition == adapterItemCount) {
            this.loadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
    }
}
