package com.evvolor.market.utils;

/**
 * Callback run when a list settles with its last item visible, so more items can be loaded.
 */
@FunctionalInterface
public interface OnLoadMoreListener {
    void onLoadMore();
}
