/*
 * Base class for fragments nested inside a MainFragment. It keeps the host activity, cast to
 * AppCompatActivity, from onAttach until onDetach. It takes its app bar provider from the parent
 * fragment in onCreate, so subclasses can use both only between those callbacks.
 */
package com.melrator.stream.Main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melrator.stream.TrackingFragment;
import com.melrator.stream.callback2.AppBarProvider;

public class MainChildFragment extends TrackingFragment {
    protected AppCompatActivity activity, e;
    protected AppBarProvider appBarProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent must be a MainFragment, or the cast throws. Subclasses read appBarProvider
        // from onCreateView on.
        setAppBarProvider((MainFragment) getParentFragment());
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = e = (AppCompatActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = e = null;
        appBarProvider = null;
    }

    public void setAppBarProvider(AppBarProvider mainFragmentListener) {
        appBarProvider = mainFragmentListener;
    }
}
