/*
 * Shows the support menu: a toolbar with an up arrow and three buttons, each of which opens a
 * further screen. onAttach stores the host activity, onCreateView binds the views through
 * ButterKnife and makes this fragment the click listener for all three buttons. onClick picks the
 * fragment to open from the clicked view's id and adds it to R.id.container on the activity's back
 * stack. The up arrow and the options-menu overrides send home to the activity's back handling.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;

public class SupportFragment extends TrackingFragment implements View.OnClickListener {

    /**
     * Holds the host activity from onAttach; onCreateView, onClick and onOptionsItemSelected all
     * depend on it being set.
     */
    AppCompatActivity activity;

    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.love) Button love;
    @Bind(R.id.dislike) Button dislike;
    @Bind(R.id.confused) Button confused;

    public static SupportFragment newInstance() {
        SupportFragment fragment = new SupportFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);
        // Fills toolbar, love, dislike and confused through SupportFragment$$ViewBinder; all four
        // ids must exist in fragment_support or binding fails.
        ButterKnife.bind(this, rootView);

        // Relies on activity being set in onAttach, which runs before onCreateView. A host that is
        // not a AppCompatActivity fails there with ClassCastException.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.support));
        // Enables the options-menu callbacks below, including the home handling for the up arrow.
        setHasOptionsMenu(true);

        love.setOnClickListener(this);
        confused.setOnClickListener(this);
        dislike.setOnClickListener(this);

        return rootView;
    }

    /**
     * Each case adds, rather than replaces, a new fragment in R.id.container and records it on the
     * back stack under its class name, so pressing back removes it and shows this menu again.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.love:
                android.support.v4.app.FragmentTransaction fragmentTransaction = activity
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.container, SupportLoveFragment.newInstance());
                fragmentTransaction.addToBackStack("SupportLoveFragment");
                fragmentTransaction.commit();
                break;

            case R.id.confused:

                fragmentTransaction = activity
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.container, FAQFragment.newInstance());
                fragmentTransaction.addToBackStack("FAQFragment");
                fragmentTransaction.commit();
                break;

            case R.id.dislike:
                fragmentTransaction = activity
                        .getSupportFragmentManager().beginTransaction();
                // Passes 1 to SendSuggestionFragment.newInstance, whereas the suggestion button in
                // SupportLoveFragment passes 0.
                fragmentTransaction.add(R.id.container, SendSuggestionFragment.newInstance(1));
                fragmentTransaction.addToBackStack("SendSuggestionFragment");
                fragmentTransaction.commit();
                break;

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casts the host, so a host that is not an AppCompatActivity fails here with
        // ClassCastException.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_blank, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home is handled as back and consumed; any other item is left to the superclass.
                activity.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
