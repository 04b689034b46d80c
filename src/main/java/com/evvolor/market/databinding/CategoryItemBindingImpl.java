/*
 * Binds a category cell. setItem stores the category and asks for a rebind. executeBindings then
 * writes the name and attaches the category click to the whole cell.
 */
package com.evvolor.market.databinding;

import android.databinding.DataBindingComponent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvolor.market.api.ApiModels.Category;

public class CategoryItemBindingImpl extends CategoryItemBinding {
    public CategoryItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public void setItem(Category item) {
        this.mItem = item;
        invalidateAll();
    }

    @Override
    public void setFragment(Fragment fragment) {
        // Stored only; executeBindings does not read it, so no rebind is requested.
        this.mFragment = fragment;
    }

    @Override
    protected void executeBindings() {
        Category item = this.mItem;
        dirty = false;
        // With no item, the cell keeps its old name and listener.
        if (item != null) {
            name.setText(item.getName());
            Category.categoryClick(getRoot(), item);
        }
    }
}
