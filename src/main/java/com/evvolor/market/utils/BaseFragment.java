/*
 * Base fragment that requires its host to implement OnFragmentInteractionListener and keeps the
 * host in listener from attach until detach.
 */
package com.evvolor.market.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment<T> extends Fragment {
    protected OnFragmentInteractionListener listener;

    public BaseFragment() {
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach with a RuntimeException that names the
        // context.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onDetach() {
        super.onDetach();
        // Cleared on detach so subclasses see null rather than a host they are no longer attached
        // to.
        this.listener = null;
    }
}
