/*
 * Shows a paged leaderboard of users in a RecyclerView and links to friend finding on social
 * networks. loadUsers sends a request for the sort chosen in AppPreferences. Results come back as
 * UserQueryResponse events on the Otto bus, which getUsersResponse merges into a de-duplicated
 * list shared with the adapter. PaginationScrollListener asks hasMore and isLoading and calls
 * onLoadMore to fetch the next page at pagingOffset. The list and paging state survive
 * configuration changes through the saved Bundle, but are reset in onStop otherwise, so the next
 * onResume reloads from offset 0.
 */
package com.melrator.stream.Main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;
import com.melrator.stream.Adapter.LeaderboardRecyclerAdapter;
import com.melrator.stream.Api.TwitterFriendsClient;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Bus.Otto.Events.RefreshUsersListEvent;
import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.SocialUser;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserQueryResponse;
import com.melrator.stream.Profile.FindUsersFragment;
import com.melrator.stream.Profile.ProfileFragment;
import com.melrator.stream.Profile.SearchUsersFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.SocialNetworkUtils;
import com.melrator.stream.Views.InsetDividerDecoration;
import com.melrator.stream.callback.FollowCallback;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback.SocialLoginCallback;
import com.melrator.stream.callback.VideoControls;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeaderboardFragment extends MainChildFragment implements PaginationCallback, SocialLoginCallback, FollowCallback {

    @Bind(R.id.usersList)
    RecyclerView userRecyclerView;

    @Bind(R.id.list_empty)
    TextView empty;

    @Bind(R.id.progress)
    ProgressBar progress;

    @Bind(R.id.paging)
    ProgressBar paging;

    /**
     * Set in onResume by casting to MainActivity; the friend-finding paths use it for Google and
     * it receives this fragment as the social callback.
     */
    VideoControls activity;
    private DialogHelper dialogHelper;

    private LinearLayoutManager layoutManager;
    private PaginationScrollListener paginationListener;
    private LeaderboardRecyclerAdapter adapter;

    /**
     * The same list object is handed to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged rather than being replaced.
     */
    private ArrayList<User> users;
    /**
     * Holds every user received since the last reset in arrival order; users is rebuilt from it
     * after each page, so repeats across pages (judged by User's equals and hashCode) appear once.
     */
    private LinkedHashSet<User> uniqueUsers;

    private SearchView searchView;
    private EditText searchEditText;
    private com.github.gorbin.asne.core.SocialNetworkManager socialNetworks;
    private ProgressDialog progressDialog;
    private View rootView;
    /**
     * These three values are compared with the index from AppPreferences.getSpinnerIndex(2) in
     * loadUsers to choose the leaderboard endpoint.
     */
    private final int sortTrending = 0;
    private final int sortMostLikes = 1;
    private final int sortStaffPicks = 2;
    private boolean pagingEnabled = true;
    private boolean loading = false;
    /**
     * Number of users requested so far, sent as the offset of the next page; it grows by each
     * response's size, not by how many new unique users it added.
     */
    private long pagingOffset = 0;
    private final long pageSize = 20;
    /**
     * Keeps onResume from refetching the first page every time the fragment resumes; it is reset
     * whenever the list is empty or cleared.
     */
    private boolean initialRequestSent = false;

    public static LeaderboardFragment newInstance() {
        LeaderboardFragment fragment = new LeaderboardFragment();
        Bundle args = new Bundle();
        args.putBoolean("intro", false);
        fragment.setArguments(args);
        return fragment;
    }

    public LeaderboardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Keys match those written in onSaveInstanceState, so a rotation keeps the loaded users
        // and paging position.
        if (savedInstanceState != null) {
            this.initialRequestSent = savedInstanceState.getBoolean("initialRequestSent", false);
            this.users = Parcels.unwrap(savedInstanceState.getParcelable("usersList"));
            this.pagingOffset = savedInstanceState.getLong("pagingOffset", 0);
            this.pagingEnabled = savedInstanceState.getBoolean("pagingEnabled", true);
        }

        uniqueUsers = new LinkedHashSet<>();

        if (users != null) {
            uniqueUsers.addAll(users);    // cleaning up old duplicates if any
        } else {
            users = new ArrayList<>();
        }
        // An empty restored list means nothing useful was kept, so the offset and the request flag
        // are reset and onResume fetches the first page again.
        if (users.size() == 0) {
            this.initialRequestSent = false;
            this.pagingOffset = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_popular_users, container, false);
        ButterKnife.bind(this, rootView);

        dialogHelper = new DialogHelper();

        progressDialog = DialogHelper.createProgressDialog(e, getString(R.string.please_wait));
        // The adapter receives the users list itself, and the leaderboard type is read from the
        // same preference that loadUsers uses to pick the endpoint.
        adapter = new LeaderboardRecyclerAdapter(users, e, AppPreferences.getSpinnerIndex(2));
        layoutManager = new LinearLayoutManager(e);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        userRecyclerView.setHasFixedSize(true);
        userRecyclerView.setLayoutManager(layoutManager);
        userRecyclerView.setAdapter(adapter);
        userRecyclerView.addItemDecoration(new InsetDividerDecoration(getResources()));

        // The listener reads hasMore and isLoading from this fragment to decide when to call
        // onLoadMore.
        paginationListener = new PaginationScrollListener(userRecyclerView, layoutManager);
        userRecyclerView.addOnScrollListener(paginationListener);

        adapter.setListener(this);
        paginationListener.setPaginationCallback(this);

        hideKeyboard();
        e.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The social network manager is looked up by its class name tag; it is used in
        // onFindFriendsClicked and connectListener.
        socialNetworks = (com.github.gorbin.asne.core.SocialNetworkManager) e.getSupportFragmentManager().findFragmentByTag(com.github.gorbin.asne.core.SocialNetworkManager.class.getName());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration must come before loadUsers so that the response event is delivered to
        // getUsersResponse.
        OttoBusProvider.register(this);

        if (!this.initialRequestSent) {
            loadUsers(true);
            this.initialRequestSent = true;
        }

        activity = (MainActivity) e;
        activity.setSocialCallback(this);

        trackScreen("Find Users Fragment", e);

    }

    @Override
    public void onStop() {
        super.onStop();

        OttoBusProvider.unregister(this);

        // On a real stop, not a rotation, all paging state and data are cleared so the leaderboard
        // is fetched fresh on return; during a configuration change they are kept for
        // onSaveInstanceState.
        if (!e.isChangingConfigurations()) {
            this.users.clear();
            this.uniqueUsers.clear();
            this.initialRequestSent = false;
            adapter.notifyDataSetChanged();
            pagingOffset = 0;
            pagingEnabled = true;
            if (activity != null) {
                activity.setSocialCallback(null);
            }
        }

        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lists are kept across a configuration change and dropped otherwise.
        if (!e.isChangingConfigurations()) {
            users = null;
            uniqueUsers = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogHelper = null;
        layoutManager = null;
        adapter = null;
        rootView = null;
        searchView = null;
        searchEditText = null;
    }

    // BUS LISTENERS
    @Subscribe
    public void onRefreshUsersList(RefreshUsersListEvent refreshUsersListEvent) {
        // The adapter type is updated even when the fragment is hidden, but the list is reloaded
        // only while it is visible.
        adapter.setLeaderboardType(AppPreferences.getSpinnerIndex(2));
        if (isVisible()) {
            refresh();
        }
    }

    @Subscribe
    public void getUsersResponse(UserQueryResponse userQueryResponse) {
        this.paging.setVisibility(View.GONE);
        // A failed query hides both spinners and clears loading, so the pagination listener can
        // try again on a later scroll; the list and offset stay as they were.
        if (!userQueryResponse.getSuccess()) {
            // we may wish to cancel a refresh here or something to notify the user that it failed
            this.progress.setVisibility(View.GONE);
            this.loading = false;
            return;
        }

        // For example, a full page of 20 moves the offset from 40 to 60 and keeps paging on, while
        // a page of 7 moves it to 47 and turns paging off below.
        if (userQueryResponse.getUsersList().getUsers().length >= 20) {
            this.pagingOffset += 20;
        } else {
            this.pagingOffset += userQueryResponse.getUsersList().getUsers().length;
        }
        this.progress.setVisibility(View.GONE);
        ArrayList<User> responseArrayList = new ArrayList<>(Arrays.asList(userQueryResponse.getUsersList().getUsers()));
        this.uniqueUsers.addAll(responseArrayList);

        // The visible list is rebuilt from the set rather than appended to, which removes
        // duplicates while keeping first-seen order.
        this.users.clear();
        this.users.addAll(this.uniqueUsers);
        adapter.notifyDataSetChanged();

        if (userQueryResponse.getUsersList().getUsers().length >= 20) {
            pagingEnabled = true;
        } else {
            pagingEnabled = false;
        }

        this.loading = false;
    }

    // VIEW LOGIC
    // this function is simply to hide the keyboard after a search
    // it isn't really needed unless there is still an edit box focused
    private void hideKeyboard() {
        // The token is read from the window's focused view; nothing happens when no view has
        // focus.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) e.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    }

    // LISTENER CALLBACKS
    @Override
    public void onFriendsLoaded(final int socialNetworkId, final ArrayList<String> contactIdList, final boolean backEnabled, boolean limited) {
        // Reuses onLoginCancelled to dismiss the progress dialog if it is still showing before
        // FindUsersFragment is pushed.
        onLoginCancelled();

        String provider = SocialNetworkUtils.getSocialNetworkName(socialNetworkId);

        e.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, FindUsersFragment.newInstance(provider, contactIdList, backEnabled, limited))
                .addToBackStack("FindUsersFragment")
                .commit();
    }

    @Override
    public void onFollowChanged(User user) {
        // The profile is added on top of this fragment with a back stack entry, so Back returns to
        // the leaderboard.
        FragmentTransaction fragmentTransaction = e.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, ProfileFragment.newInstanceForUser(user));
        fragmentTransaction.addToBackStack("ProfileFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFindFriendsClicked(int networkId) {
        // Id 1 loads Twitter friends when a Twitter session exists, 3 asks the activity to load
        // Google friends, and 4 first requests the current person through the social network
        // manager. Any other case, or a network not yet connected, shows the link-account dialog
        // instead.
        if (networkId == 1 && SocialNetworkUtils.hasValidTwitterSession()) {
            loadTwitterFriends();
        } else if (networkId == 3 && activity != null && activity.isGoogleConnected()) {
            activity.loadGoogleFriends();
        } else if (networkId == 4 && socialNetworks.getSocialNetwork(networkId).isConnected()) {
            socialNetworks.getSocialNetwork(networkId).requestSocialPerson(null, connectListener);
        } else {
            progressDialog.dismiss();
            dialogHelper.createLinkAccountDialog(e, networkId, false).show();
        }
    }

    @Override
    public void onFollowResult(final User user, final boolean isSubscribed, final int position) {
        // The adapter row is updated only after the server call succeeds, and only while the view
        // exists and is visible; failures are ignored, so the row keeps its earlier state.
        if (isSubscribed) {
            ServiceClient.getInstance().getUserService().subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), new Callback<SubscribeToUserResponse>() {
                @Override
                public void success(SubscribeToUserResponse subscribeToUserResponse, Response response) {
                    if (adapter != null && isVisible()) {
                        adapter.onSubscriptionChanged(true, position, user.getId());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            ServiceClient.getInstance().getUserService().unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), new Callback<UnsubscribeToUserResponse>() {
                @Override
                public void success(UnsubscribeToUserResponse unsubscribeToUserResponse, Response response) {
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

    // pagination loading
    @Override
    public boolean hasMore() {
        // Becomes false once a page returns fewer than 20 users, and true again after refresh or
        // onStop.
        return pagingEnabled;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onRefreshing(boolean refreshing) {
        // Lets the pagination listener mark a load in progress so it does not start a second one.
        loading = refreshing;
    }

    @Override
    public void onAtTopChanged(boolean loading) {

    }

    @Override
    public void onScrollOffset(int offset) {
    }

    @Override
    public void onLoadMore() {
        // Paging stops at 300 users; after 15 full pages of 20 the offset reaches 300 and further
        // scrolls load nothing.
        if (pagingOffset >= 300) {
            return;
        }

        this.paging.setVisibility(View.VISIBLE);
        loadUsers(false);
    }


    /**
     * Only the first load shows the full-screen progress bar; later pages use the paging bar set
     * in onLoadMore.
     */
    private void loadUsers(boolean initialRequest) {
        if (initialRequest) {
            this.progress.setVisibility(View.VISIBLE);
        }

        // Cleared again in getUsersResponse, on success or on failure.
        this.loading = true;

        // Each endpoint is asked for 20 users from pagingOffset; an index other than 0, 1 or 2
        // sends no request.
        int position = AppPreferences.getSpinnerIndex(2);

        if (position == sortMostLikes) {
            ServiceClient.getInstance().getUserService().getLeaderboardMostLikes(StreamApiCallbacks.getAuthorizationHeader(), this.pagingOffset, 20, StreamApiCallbacks.userQueryCallback(""));
        } else if (position == sortTrending) {
            ServiceClient.getInstance().getUserService().getLeaderboardTrending(StreamApiCallbacks.getAuthorizationHeader(), this.pagingOffset, 20, StreamApiCallbacks.userQueryCallback(""));
        } else if (position == sortStaffPicks) {
            ServiceClient.getInstance().getUserService().getLeaderboardStaffPicks(StreamApiCallbacks.getAuthorizationHeader(), this.pagingOffset, 20, StreamApiCallbacks.userQueryCallback(""));
        }

    }

                    /*
     *
     * social contacts
     *
     */
    // Twitter friends
    private void loadTwitterFriends() {
        // The ids are collected in a list captured by the callback and then handed to
        // onFriendIdsLoaded.
        final ArrayList<String> friendIds = new ArrayList<>();

        final long currentUserId = ((TwitterSession) com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession()).getUserId();

        TwitterFriendsClient friendsService = new TwitterFriendsClient(com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession());
        // A single request with cursor -1 fetches up to 1000 friend ids; a nonzero nextCursor
        // means more exist and is passed on as limited.
        friendsService.getFriendsService().show(currentUserId,
                -1L, 1000,
                new Callback<TwitterFriendsClient.FriendIdsResponse>() {
                    @Override
                    public void failure(RetrofitError e) {
                        // Runs only while the fragment is still attached; a 429 status gets its
                        // own rate-limit message.
                        if (isAdded() && LeaderboardFragment.this.e != null) {
                            progressDialog.dismiss();

                            if (e.getResponse() != null && e.getResponse().getStatus() == 429) {
                                Toast.makeText(LeaderboardFragment.this.e, "Rate limit exceeded", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(LeaderboardFragment.this.e, "Error getting list of friends from Twitter", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void success(TwitterFriendsClient.FriendIdsResponse friendsIdsResult, Response response) {
                        for (Long id : friendsIdsResult.ids) {
                            friendIds.add(String.valueOf(id));
                        }

                        if (friendsIdsResult.nextCursor == 0) {
                            onFriendIdsLoaded(friendIds, false);
                        } else {
                            onFriendIdsLoaded(friendIds, true);
                        }
                    }
                });
    }


    /**
     * The progress dialog is dismissed and the list passed on only while the fragment is attached.
     */
    void onFriendIdsLoaded(ArrayList<String> friendIds, boolean limited) {
        if (isAdded()) {
            progressDialog.dismiss();
            // 1 is the Twitter network id
            onFriendsLoaded(1, friendIds, true, limited);
        }
    }

    // Social network friend list
    com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener friendListListener = new com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener() {

        @Override
        public void OnGetFriendsIdComplete(int socialNetworkID, String[] friendIds) {
            // A null id array becomes an empty list, so FindUsersFragment still opens.
            if (isAdded()) {
                progressDialog.dismiss();

                ArrayList<String> contactIdList = new ArrayList<String>();
                if (friendIds != null) {
                    for (String friendId : friendIds) {
                        contactIdList.add(friendId);
                    }
                }

                onFriendsLoaded(socialNetworkID, contactIdList, true, false);
            }
        }

        @Override
        public void onError(int socialNetworkId, String requestID, String errorMessage, Object data) {
            progressDialog.dismiss();
            Toast.makeText(e, "Failed to pull friend list", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> socialPersons) {

        }
    };
    /**
     * Runs after onFindFriendsClicked asks for the current person; on success it requests the
     * friend ids, which arrive in friendListListener.
     */
    OnRequestSocialPersonCompleteListener connectListener = new OnRequestSocialPersonCompleteListener() {
        @Override
        public void onRequestSocialPersonSuccess(int socialNetworkId, SocialPerson socialPerson) {
            socialNetworks.getSocialNetwork(socialNetworkId).requestGetFriends(friendListListener);
        }

        @Override
        public void onError(int socialNetworkId, String requestID, String errorMessage, Object data) {
            // A failed lookup is treated as an unlinked account and offers the link-account
            // dialog.
            progressDialog.dismiss();
            dialogHelper.createLinkAccountDialog(e, socialNetworkId, false).show();
        }
    };


    /**
     * Resets the list, set, offset and paging flag before reloading, so the first page is fetched
     * from offset 0 with the full progress bar.
     */
    public void refresh() {
        hideKeyboard();

        // clear the users
        this.users.clear();
        this.uniqueUsers.clear();

        // set the adapter to empty
        adapter.notifyDataSetChanged();

        // clear the paging vars
        pagingOffset = 0;
        pagingEnabled = true;

        // scroll to top
        layoutManager.scrollToPosition(0);

        // send new pull to refresh request
        loadUsers(true);
    }

    @Override
    public void onLoginSuccess(int socialNetworkId, SocialUser socialUser, AccessToken accessToken) {
    }

    @Override
    public void onLoginStateChanged(int socialNetworkId, boolean connected) {
    }

    @Override
    public void onLoginCancelled() {
        // The dialog may never have been shown or may already be closed, so it is dismissed only
        // when showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_popular_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.search_users:
                // The current users list is passed to the search fragment, which replaces this one
                // in the container and can be popped with Back.
                e.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, SearchUsersFragment.newInstance(users), SearchUsersFragment.class.getName())
                        .addToBackStack(SearchUsersFragment.class.getName())
                        .commit();
                isHandled = true;
                break;

        }

        return isHandled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("initialRequestSent", this.initialRequestSent);
        // The list is wrapped with Parceler and unwrapped under the same key in onCreate.
        outState.putParcelable("usersList", Parcels.wrap(users));
        outState.putLong("pagingOffset", this.pagingOffset);
        outState.putBoolean("pagingEnabled", this.pagingEnabled);
    }
}
