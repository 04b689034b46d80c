/*
 * Holds a grid cell of one category. Only the name view is found by its id, and the two variables
 * are set through the abstract setters.
 */
package com.evvolor.market.databinding;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evvolor.market.api.ApiModels.Category;

/**
 * Binding of R.layout.item_category: a category's name in a grid.
 */
public abstract class CategoryItemBinding extends ItemBinding {
    public final TextView name;

    protected Category mItem;
    protected Fragment mFragment;

    /**
     * The name view is looked up once here and reused on every rebind.
     */
    protected CategoryItemBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.name = root.findViewById(com.evvolor.market.R.id.name);
    }

    public abstract void setItem(Category item);

    public abstract void setFragment(Fragment fragment);
}
