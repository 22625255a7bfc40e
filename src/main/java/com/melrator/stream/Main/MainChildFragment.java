package com.melrator.stream.Main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.g_2;

import com.melrator.stream.TrackingFragment;
import com.melrator.stream.callback2.MainFragmentListener;

/**
 * Child of MainFragment. It holds the host activity and the app bar provider only between attach
 * and detach.
 */
public class MainChildFragment extends TrackingFragment {
    protected g_2 activity;
    protected MainFragmentListener appBarProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the parent fragment is a MainFragment.
        setAppBarProvider((MainFragment) getParentFragment());
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (g_2) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        appBarProvider = null;
    }

    public void setAppBarProvider(MainFragmentListener mainFragmentListener) {
        appBarProvider = mainFragmentListener;
    }
}
