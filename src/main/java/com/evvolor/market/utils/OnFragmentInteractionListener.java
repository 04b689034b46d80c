package com.evvolor.market.utils;

/**
 * Marker interface a host must implement before a BaseFragment can attach to it.
 */
public interface OnFragmentInteractionListener {
}
