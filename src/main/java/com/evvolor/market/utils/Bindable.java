package com.evvolor.market.utils;

/**
 * Lets a view holder receive one item of any type and show it.
 */
public interface Bindable {
    void bind(Object item);
}
