/*
 * Shows a paged list of the users subscribed to a given user, and lets the viewer subscribe to or
 * unsubscribe from each one. Pages of twenty are requested by offset. Each SubscribersList that
 * getSubscribersResult receives over the Otto bus is merged into an ordered set to drop repeats,
 * and then the users list and adapter are refreshed. The scroll listener asks for more pages
 * through hasMore, isLoading and onLoadMore, which share the loading, hasMore and offset fields.
 * The saved state keeps the list, offset and request flag across configuration changes, and they
 * are reset when the fragment stops for any other reason.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Adapter.UserRecyclerAdapter;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.SubscribersList;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Views.InsetDividerDecoration;
import com.melrator.stream.callback.CompletionCallback;
import com.melrator.stream.callback.FollowCallback;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubscribersFragment extends TrackingFragment
        implements PaginationCallback, CompletionCallback, FollowCallback {

    //Views
    @Bind(R.id.user_list) RecyclerView userRecyclerView;
    /**
     * Each result hides this first; it is shown again only when an empty page arrives and no users
     * were ever collected.
     */
    @Bind(R.id.no_subscribers_layout) RelativeLayout noSubscribers;
    @Bind(R.id.list_empty) TextView noSubscribersText;
    @Bind(R.id.paging_progress) ProgressBar paging;
    @Bind(R.id.progress) ProgressBar progress;
    @Bind(R.id.toolbar) Toolbar toolbar;

    //Utils
    private boolean hasMore = true;
    /**
     * True while a request is outstanding. loadSubscribers sets it, getSubscribersResult clears
     * it, isLoading exposes it and onRefreshing may overwrite it.
     */
    private boolean loading = false;
    /**
     * Index of the next page to request. It grows by pageSize for each non-empty page (0, 20, 40),
     * and onComplete can step it back by one.
     */
    private long offset = 0;
    private final long pageSize = 20;

    //Data
    private UserRecyclerAdapter adapter;
    /**
     * Backing list for the adapter; getSubscribersResult refills it in place from uniqueUsers
     * rather than replacing it.
     */
    private ArrayList<User> users;
    /**
     * Holds every user received so far in arrival order, so a user repeated across pages appears
     * once, as far as User's equals and hashCode treat the entries as equal.
     */
    private LinkedHashSet<User> uniqueUsers;
    private LinearLayoutManager layoutManager;
    private PaginationScrollListener scrollListener;
    /**
     * True when the listed profile is not the signed-in user's own; it selects the empty-list
     * text.
     */
    private boolean isOtherProfile;
    private User user;
    /**
     * Makes onResume fetch the first page once per fresh start instead of on every resume.
     */
    private boolean initialRequestSent = false;

    //Activity
    private AppCompatActivity activity;

    /**
     * Stores the user to list in the arguments under "user"; onCreate reads it back when there is
     * no saved state.
     */
    public static SubscribersFragment newInstance(User user) {
        SubscribersFragment fragment = new SubscribersFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", Parcels.wrap(user));
        fragment.setArguments(args);
        return fragment;
    }

    public SubscribersFragment() {
        //EMPTY CONSTRUCTOR
    }

    // --------------------------------------------------
    // Activity Lifecycle
    // --------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so a recreated fragment continues with
        // the same list, offset and flags. These keys must match onSaveInstanceState.
        if (savedInstanceState != null) {
            user = Parcels.unwrap(savedInstanceState.getParcelable("user"));
            isOtherProfile = savedInstanceState.getBoolean("isProfile", false);
            initialRequestSent = savedInstanceState.getBoolean("initialRequestSent", false);
            users = Parcels.unwrap(savedInstanceState.getParcelable("usersList"));
            offset = savedInstanceState.getLong("offset", 0);
        } else {
            // A null user leaves isOtherProfile false. A user whose id differs from the stored
            // signed-in user's id marks the list as someone else's.
            user = Parcels.unwrap(getArguments().getParcelable("user"));
            if (user != null && !user.getId().equals(AppPreferences.getUser().getId())) {
                isOtherProfile = true;
            }
        }

        // Rebuilds the set from any restored list, so later pages still de-duplicate against users
        // already shown.
        uniqueUsers = new LinkedHashSet<>();
        if (users != null) {
            uniqueUsers.addAll(users);
        } else {
            users = new ArrayList<>();
        }

        // With nothing restored there is nothing to display, so the first page is fetched again
        // even if the saved flag says it was sent.
        if (users.size() == 0) {
            initialRequestSent = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_subscribers, container, false);
        // Fills the @Bind fields from rootView; they are null before this call, so all view setup
        // below depends on it.
        ButterKnife.bind(this, rootView);

        if (toolbar != null) {
            // Relies on the activity captured in onAttach. The title is set only when the layout
            // has a toolbar.
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle(getString(R.string.title_subscribers));
        }

        setHasOptionsMenu(true);

        // The adapter receives the same users field that getSubscribersResult later clears,
        // refills and notifies about.
        adapter = new UserRecyclerAdapter(users, activity, true);
        adapter.setSubscriptionListener(this);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        userRecyclerView.setHasFixedSize(true);
        userRecyclerView.setLayoutManager(layoutManager);
        userRecyclerView.setAdapter(adapter);
        userRecyclerView.addItemDecoration(new InsetDividerDecoration(getResources()));

        // The scroll listener watches this layout manager and reports back through this fragment's
        // PaginationCallback methods.
        scrollListener = new PaginationScrollListener(userRecyclerView, layoutManager);
        userRecyclerView.addOnScrollListener(scrollListener);
        adapter.setItemListener(this);
        scrollListener.setPaginationCallback(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onStop, so bus results reach this fragment only
        // between these two calls.
        OttoBusProvider.register(this);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On the first resume after a fresh start, shows the full progress bar and requests from
        // the current offset. Later resumes reuse the loaded list.
        if (!initialRequestSent) {
            loadSubscribers(true);
            initialRequestSent = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // hasMore and loading are not stored, so after recreation they start from their defaults.
        outState.putParcelable("user", Parcels.wrap(user));
        outState.putBoolean("isProfile", isOtherProfile);
        outState.putBoolean("initialRequestSent", initialRequestSent);
        outState.putParcelable("usersList", Parcels.wrap(users));
        outState.putLong("offset", offset);
    }

    @Override
    public void onStop() {
        super.onStop();

        OttoBusProvider.unregister(this);

        // During a configuration change the data is kept for the recreated instance. Otherwise the
        // list, set, offset and flags return to their start values, so the next onResume loads
        // again from offset 0.
        if (!activity.isChangingConfigurations()) {
            users.clear();
            uniqueUsers.clear();
            initialRequestSent = false;
            adapter.notifyDataSetChanged();
            offset = 0;
            hasMore = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the lists only when the fragment is really going away, not during a configuration
        // change.
        if (!activity.isChangingConfigurations()) {
            users = null;
            uniqueUsers = null;
        }
    }

    // --------------------------------------------------
    // API
    // --------------------------------------------------

    private void loadSubscribers(boolean showLoading) {
        // Only the first load shows the full progress bar; later pages rely on the paging spinner
        // that onLoadMore shows.
        if (showLoading) {
            progress.setVisibility(View.VISIBLE);
        }
        // Set before the request is sent, so isLoading reports true until a result clears it.
        loading = true;
        // Asks for pageSize users starting at offset for the listed user's username, using the
        // signed-in authorization header.
        ServiceClient.getInstance().getUserService().getSubscribers(
                StreamApiCallbacks.getAuthorizationHeader(),
                user.getUsername(),
                offset,
                pageSize,
                StreamApiCallbacks.subscribersCallback()
        );
    }

    /**
     * Receives SubscribersList events from the Otto bus while registered, for both the first page
     * and later pages.
     */
    @Subscribe
    public void getSubscribersResult(SubscribersList subscribersList) {
        noSubscribers.setVisibility(View.GONE);
        paging.setVisibility(View.GONE);

        // A failed response only clears the spinner and the loading flag. offset and hasMore stay
        // unchanged, so the next request uses the same offset.
        if (!subscribersList.getSuccess()) {
            progress.setVisibility(View.GONE);
            loading = false;
        } else {
            progress.setVisibility(View.GONE);

            ArrayList<User> responseArrayList = new ArrayList<>(
                    Arrays.asList(subscribersList.getUsers())
            );
            // Merging through the set and then rebuilding users keeps first-seen order. For
            // example, a page that repeats two earlier users adds only its new ones.
            uniqueUsers.addAll(responseArrayList);
            users.clear();
            users.addAll(uniqueUsers);
            adapter.notifyDataSetChanged();

            // A non-empty page advances offset by 20 and keeps paging on; after two pages offset
            // is 40. An empty page marks the end.
            if (subscribersList.getUsers().length > 0) {
                offset += pageSize;
                hasMore = true;
            } else {
                hasMore = false;
                // The empty layout appears only when the end is reached with no users at all. For
                // another user's profile its text is replaced; otherwise the layout's own text
                // stays.
                if (uniqueUsers.size() == 0) {
                    noSubscribers.setVisibility(View.VISIBLE);
                    if (isOtherProfile) {
                        //Viewing someone another users list of subscribers
                        noSubscribersText.setText("This user has no subscribers.");
                    }
                }
            }

            loading = false;
        }
    }


    // --------------------------------------------------
    // Navigation
    // --------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not an AppCompatActivity. The toolbar, up
        // button and back navigation all use this reference.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_subscribers, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onResume acts as the back button.
            case android.R.id.home:{
                activity.onBackPressed();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    // --------------------------------------------------
    // Interface Implementations
    // --------------------------------------------------

    @Override
    public void onFollowChanged(User user) {
        // Adds the chosen user's profile on top of this fragment in R.id.container and puts it on
        // the back stack, so back returns here.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container, ProfileFragment.newInstanceForUserWithTab(user, 8));
        transaction.addToBackStack("ProfileFragment");
        transaction.commit();
    }

    @Override
    public void onFindFriendsClicked(int networkId) {

    }

    @Override
    public void onFollowResult(final User user, boolean subscribe, final int position) {
        // Sends a subscribe or unsubscribe call for the row's user; the row changes only once the
        // server answers.
        if (subscribe) {
            ServiceClient.getInstance().getUserService()
                    .subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(),
                            user.getId(), new Callback<SubscribeToUserResponse>() {
                        @Override
                        public void success(SubscribeToUserResponse subscribeToUserResponse,
                                            Response response) {
                            // Updates the row only while the adapter exists and the fragment is
                            // visible, because the answer can arrive after the user has navigated
                            // away.
                            if (adapter != null && isVisible()) {
                                adapter.onSubscriptionChanged(true, position, user.getId());
                            }
                        }

                        // On failure the row's subscription state is left as it was.
                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
        } else {
            ServiceClient.getInstance().getUserService()
                    .unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(),
                            user.getId(), new Callback<UnsubscribeToUserResponse>() {
                        @Override
                        public void success(UnsubscribeToUserResponse unsubscribeToUserResponse,
                                            Response response) {
                            if (adapter != null && isVisible()) {
                                adapter.onSubscriptionChanged(false, position, user.getId());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
        }
    }

    /**
     * Becomes false once an empty page has arrived, and stays false until onStop resets it.
     */
    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onRefreshing(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onLoadMore() {
        // Shows the small spinner at the list's end instead of the full progress bar;
        // getSubscribersResult hides it.
        paging.setVisibility(View.VISIBLE);
        loadSubscribers(false);
    }

    @Override
    public void onAtTopChanged(boolean top) {

    }

    @Override
    public void onScrollOffset(int offset) {

    }

    @Override
    public void onComplete() {
        // Steps offset back by one but never below zero: 40 becomes 39, and 0 stays 0.
        if (offset > 0) {
            offset--;
        }
    }

}
