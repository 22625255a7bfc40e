/*
 * Shows an array of NestedStream items, passed in through the fragment arguments, as a vertical
 * list with its own toolbar. newInstance stores the array under the "nestedStreams" key. onCreate
 * reads it back into a list, and onCreateView hands that list to an ExpandedFeedAdapter, which
 * reports taps back through the StreamCallback methods. Of those, only onStreamLoaded acts: it
 * pushes a StreamSummaryFragment onto the back stack. The activity reference set in onAttach is
 * used by onCreateView and by the home button. The fragment is registered on the Otto bus only
 * between onStart and onStop.
 */
package com.melrator.stream.Feed;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Adapter.ExpandedFeedAdapter;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.NestedStream;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.callback.StreamCallback;

import java.util.ArrayList;
import java.util.Arrays;

public class ExpandedFeedFragment extends TrackingFragment implements StreamCallback {

    @Bind(R.id.feed_recycler_view)
    RecyclerView feedRecyclerView;

    private ArrayList<NestedStream> streams;
    private ExpandedFeedAdapter adapter;
    private LinearLayoutManager layoutManager;
    private NestedStream[] nestedStreams;

    /**
     * Arrays are Serializable, so the whole NestedStream array goes into the Bundle as one value.
     * onCreate must read it back with the same key and expects these arguments to be present.
     */
    public static ExpandedFeedFragment newInstance(NestedStream[] streams) {
        ExpandedFeedFragment fragment = new ExpandedFeedFragment();
        Bundle args = new Bundle();
        args.putSerializable("nestedStreams", streams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        nestedStreams = (NestedStream[]) getArguments().getSerializable("nestedStreams");
        // Copies the array into a growable ArrayList, since the list from Arrays.asList alone is
        // fixed-size. The adapter is given this list rather than the raw array.
        streams = new ArrayList<>(Arrays.asList(nestedStreams));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_expanded_feed, container, false);
        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("Expanded Feed");

        // Toolbar elevation exists only from API 21, so older devices keep a flat toolbar. The 4dp
        // value is converted to pixels for the current screen density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(FormatUtils.dpToPx(4.0F, activity));
        }
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        adapter = new ExpandedFeedAdapter(streams, activity);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedRecyclerView.setHasFixedSize(true);
        feedRecyclerView.setLayoutManager(layoutManager);
        feedRecyclerView.setAdapter(adapter);
        // Taps in the list reach this fragment's StreamCallback methods through this listener.
        adapter.setStreamListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        OttoBusProvider.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        OttoBusProvider.unregister(this);
    }

    AppCompatActivity activity;

    /**
     * The hosting activity must be an AppCompatActivity, because the cast is needed for
     * setSupportActionBar. onAttach runs before onCreateView, so activity is already set when the
     * view is built.
     */
    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        activity = (AppCompatActivity) _activity;
    }

    @Override
    public void onRefreshed() {

    }

    @Override
    public void onUserUpdated(User user, boolean subscribe, int position) {

    }

    @Override
    public void onReelSelected(String userId) {

    }

    @Override
    public void onNestedStreams(NestedStream[] streams) {

    }

    @Override
    public void onStreamLoaded(Stream stream) {
        // add rather than replace keeps this fragment underneath the summary. The back-stack entry
        // lets Back remove the summary and return here.
        StreamSummaryFragment mFragment = StreamSummaryFragment.newInstance(stream);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, mFragment);
        fragmentTransaction.addToBackStack("StreamSummaryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_expanded_feed, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreateView behaves like Back, popping this fragment when
            // it was added to the back stack.
            case android.R.id.home:
                activity.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
