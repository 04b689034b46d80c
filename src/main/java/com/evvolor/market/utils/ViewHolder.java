/*
 * Base RecyclerView holder for ViewAdapter; subclasses supply bind to fill their item view.
 */
package com.evvolor.market.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ViewHolder extends RecyclerView.ViewHolder implements Bindable {
    public ViewHolder(View itemView) {
        super(itemView);
    }
}
