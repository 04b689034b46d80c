package com.evvolor.market.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * What the item bindings share: they bind again after a setter changes a variable, and observe
 * no fields.
 */
abstract class ItemBinding extends ViewDataBinding {
    protected boolean dirty;

    ItemBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
