/*
 * Lists users on a search screen. It shows popular users while the search box is empty and fuzzy
 * matches for the typed text otherwise, paged 20 at a time as the list scrolls. It also starts
 * friend discovery from linked social networks and opens profiles. Requests go to the user service
 * with a callback built for the query, and replies are handled in getFuzzySearchResults, an Otto
 * subscriber that is registered only between onResume and onPause. Results are merged into an
 * insertion-ordered set and copied into the users list that the adapter shows, while offset and
 * hasMore track how far paging has got. A real stop clears the list and marks it for reload in
 * onStart, but configuration changes keep it.
 */
package com.melrator.stream.Profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Adapter.UserRecyclerAdapterWithHeader;
import com.melrator.stream.Api.TwitterFriendsClient;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.SearchUserQueryResponse;
import com.melrator.stream.Model.SocialUser;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.Utils.SocialNetworkUtils;
import com.melrator.stream.Views.InsetDividerDecoration;
import com.melrator.stream.callback.FollowCallback;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback.SocialLoginCallback;
import com.melrator.stream.callback.VideoControls;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the search box's text watcher, the pagination callback for the scroll listener, the
 * social callback for the main activity and the item listener for the adapter.
 */
public class SearchUsersFragment extends TrackingFragment implements TextWatcher, PaginationCallback, SocialLoginCallback, FollowCallback {

    @Bind (R.id.toolbar_search_edit_text)
    EditText searchEditText;
    private AppCompatActivity activity;
    @Bind (R.id.toolbar)
    Toolbar toolbar;
    @Bind (R.id.recycler_view)
    RecyclerView recyclerView;
    @Bind (R.id.paging)
    ProgressBar paging;
    @Bind (R.id.progress)
    ProgressBar progress;
    @Bind (R.id.frameBackground)
    RelativeLayout rl;
    private ProgressDialog progressDialog;
    VideoControls mainActivity;
    /**
     * Keeps results unique across pages using User's equals and hashCode. A user already present
     * keeps its place, and users is rebuilt from this set after each page.
     */
    private LinkedHashSet<User> userSet;
    /**
     * Read by the scroll listener through hasMore() and isLoading(); getFuzzySearchResults sets
     * both after each reply.
     */
    private boolean hasMore = true;
    private boolean loading = false;
    /**
     * Set by a full stop in onStop and consumed by onStart, which refetches from offset 0.
     */
    private boolean needsReload = false;
    private ArrayList<User> users;
    /**
     * Number of results already taken for the current query, used as the start of the next
     * request. It resets to 0 when the query changes or the fragment fully stops.
     */
    private long offset = 0l;
    private final long pageSize = 20l;
    private UserRecyclerAdapterWithHeader adapter;
    private PaginationScrollListener scrollListener;
    private LinearLayoutManager layoutManager;
    private DialogHelper dialogHelper;
    private SocialNetworkManager socialNetworkManager;

    /**
     * The list must be non-null, because its size is logged before it is wrapped with Parceler
     * under the key users.
     */
    public static SearchUsersFragment newInstance (ArrayList<User> users) {
        SearchUsersFragment fragment = new SearchUsersFragment();
        Bundle args = new Bundle();
        Log.d("","topUsers "+users.size());
        ArrayList <User> topUsers = users;
        args.putParcelable("users", Parcels.wrap(topUsers));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores from saved state when there is some, otherwise from the arguments set by
        // newInstance. A null list becomes an empty one, so later clear and addAll calls always
        // have a list to work on.
        if (savedInstanceState != null) {
            users = (ArrayList <User>) Parcels.unwrap(savedInstanceState.getParcelable("users"));
        } else {
            users = (ArrayList <User>) Parcels.unwrap(getArguments().getParcelable("users"));
        }
        userSet = new LinkedHashSet <>();
        if (users != null) {
            userSet.addAll(users);
        } else {
            users = new ArrayList <>();
        }
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_users, container, false);
        ButterKnife.bind(this, rootView);
        dialogHelper = new DialogHelper();
        // Asks for a page of popular users with an empty query, at the current offset, as soon as
        // the view exists.
        ServiceClient.getInstance().getUserService().getPopularUsers(StreamApiCallbacks.getAuthorizationHeader(),
                offset, pageSize, StreamApiCallbacks.searchUserQueryCallback(""));

        // The empty listener makes the background clickable, so touches on it are taken here
        // instead of falling through to views behind it.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {

            }
        });
        // Relies on onAttach having stored the activity. The toolbar becomes the action bar, and
        // its navigation click runs the activity's back handling.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        toolbar.setNavigationOnClickListener(v -> {
            Log.d("","Home button clicked");
            activity.onBackPressed();
        });
        // Toolbar elevation needs Lollipop or later; 4dp is converted to pixels for the screen
        // density.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(FormatUtils.dpToPx(4.0F, activity));
        }
        progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.please_wait));
        // The adapter is given the same users list object that getFuzzySearchResults later refills
        // and passes again through setUsers.
        adapter = new UserRecyclerAdapterWithHeader(users, activity, R.layout.header_social);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new InsetDividerDecoration(getResources()));
        // The listener receives this fragment as its PaginationCallback, whose onLoadMore fetches
        // the next page.
        scrollListener = new PaginationScrollListener(recyclerView, layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        adapter.setItemListener(this);
        scrollListener.setPaginationCallback(this);
        // Added last, so each edit from now on starts a new search through onTextChanged.
        searchEditText.addTextChangedListener(this);
        // Looks up a SocialNetworkManager fragment by its class-name tag. The result is null if
        // the activity has none, and onFindFriendsClicked uses it for network 4.
        socialNetworkManager = (SocialNetworkManager) activity.getSupportFragmentManager().findFragmentByTag(SocialNetworkManager.class.getName());
        return rootView;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onResume () {
        super.onResume();
        // The bus subscription and the main activity's social callback are held only while
        // resumed. This cast requires the host to be a MainActivity.
        OttoBusProvider.register(this);
        mainActivity = (MainActivity)activity;
        mainActivity.setSocialCallback(this);
    }

    @Override
    public void onPause () {
        super.onPause();
        OttoBusProvider.unregister(this);
        if (mainActivity != null) {
            mainActivity.setSocialCallback(null);
        }
    }

    @Override
    public void onDetach () {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onStart () {
        super.onStart();
        // After a real stop with the view kept, the cleared list is loaded again from offset 0.
        if (needsReload && searchEditText != null) {
            needsReload = false;
            fetchUsers(true);
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        // On a configuration change the list is kept so the new view can show it. Otherwise paging
        // state resets and needsReload asks onStart to fetch again.
        if (!activity.isChangingConfigurations()) {
            users.clear();
            userSet.clear();
            adapter.notifyDataSetChanged();
            offset = 0;
            hasMore = true;
            needsReload = true;
        }
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // The reload flag is dropped with the view; a new view from onCreateView requests its own
        // first page.
        needsReload = false;
        layoutManager = null;
        adapter = null;
        scrollListener = null;
        layoutManager = null;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // The lists survive a configuration change and are released otherwise.
        if (!activity.isChangingConfigurations()) {
            users = null;
            userSet = null;
        }
    }

    /**
     * networkId picks the path: 1 loads Twitter friends if a session exists, 3 calls loadGoogleFriends if
     * the main activity is fullscreen, and 4 goes through the social network manager when its
     * check passes. Every other case, including 1 without a session, shows the link-account
     * dialog.
     */
    @Override
    public void onFindFriendsClicked (int networkId) {
        if (networkId == 1 && SocialNetworkUtils.hasValidTwitterSession()) {
            loadTwitterFriends();
        }
        else if(networkId == 3 &&  mainActivity != null && mainActivity.isGoogleConnected()){
            mainActivity.loadGoogleFriends();
        }else if (networkId == 4 && socialNetworkManager.getSocialNetwork(networkId).isConnected()) {
            socialNetworkManager.getSocialNetwork(networkId).requestSocialPerson(null, loginListener);
        } else {
            // Dismisses the progress dialog before showing the link-account dialog for the
            // requested network.
            progressDialog.dismiss();
            dialogHelper.createLinkAccountDialog(activity, networkId, false).show();
        }
    }

    /**
     * Closes the progress dialog through onLoginCancelled. It then adds FindUsersFragment over the
     * container with the network's name and the friend ids, adding a back stack entry so back
     * returns to this list.
     */
    @Override
    public void onFriendsLoaded (int socialNetworkId, ArrayList <String> contactIdList, boolean backEnabled,
                                     boolean limited) {
        onLoginCancelled();
        String provider = SocialNetworkUtils.getSocialNetworkName(socialNetworkId);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container, FindUsersFragment.newInstance(provider, contactIdList, backEnabled, limited));
        transaction.addToBackStack("FindUsersFragment");
        transaction.commit();
    }

    /**
     * Hides the keyboard, then adds a ProfileFragment for the user over the container, with a back
     * stack entry so back returns to this list.
     */
    @Override
    public void onFollowChanged (User user) {
        hideKeyboard(activity, recyclerView);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, ProfileFragment.newInstanceForUser(user));
        fragmentTransaction.addToBackStack("ProfileFragment");
        fragmentTransaction.commit();
    }

    /**
     * Uses the window token of the given view, so any view attached to this window will do.
     */
    public void hideKeyboard (Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * position is the adapter row to update. The row changes only after the server confirms, and
     * only while the fragment is visible and still has an adapter; a failed request leaves the row
     * as it was.
     */
    @Override
    public void onFollowResult (User user, boolean subscribe, int position) {
        if (subscribe) {
            ServiceClient.getInstance().getUserService().subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), new Callback <SubscribeToUserResponse>() {
                @Override
                public void success (SubscribeToUserResponse subscribeToUserResponse, Response response) {
                    if (adapter != null && isVisible()) {
                        adapter.onSubscriptionChanged(true, position, user.getId());
                    }
                }

                @Override
                public void failure (RetrofitError error) {

                }
            });
        } else {
            ServiceClient.getInstance().getUserService().unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), new Callback <UnsubscribeToUserResponse>() {
                @Override
                public void success (UnsubscribeToUserResponse unsubscribeToUserResponse, Response response) {
                    if (adapter != null && isVisible()) {
                        adapter.onSubscriptionChanged(false, position, user.getId());
                    }
                }

                @Override
                public void failure (RetrofitError error) {

                }
            });
        }
    }

    @Override
    public boolean hasMore () {
        return hasMore;
    }

    @Override
    public boolean isLoading () {
        return loading;
    }

    @Override
    public void onRefreshing (boolean refreshing) {
        // The scroll listener's refresh state overwrites loading directly.
        loading = refreshing;
    }

    @Override
    public void onAtTopChanged (boolean b) {

    }

    @Override
    public void onScrollOffset (int i) {

    }

    @Override
    public void onLoadMore () {
        // Paging stops once offset reaches 300. With 20 per page, loads run at offsets 20 through
        // 280, so offset can reach at most 300. getFuzzySearchResults hides the paging bar again.
        if (offset < 300) {
            paging.setVisibility(View.VISIBLE);
            fetchUsers(false);
        }
    }

    /**
     * Uses the current box text. Non-empty text runs a fuzzy search that also passes the role flag
     * from preferences, while empty text falls back to popular users. The query string goes into
     * the callback so the reply can be matched against the box. loading is set before the call and
     * cleared in getFuzzySearchResults.
     */
    private void fetchUsers (boolean showLoading) {
        if (showLoading) {
            progress.setVisibility(View.VISIBLE);
        }
        String searchBoxText = "";
        if (searchEditText != null) {
            searchBoxText = searchEditText.getText().toString();
        }
        loading = true;
        if (searchBoxText.length() > 0) {
            ServiceClient.getInstance().getUserService().getUsersFuzzy(StreamApiCallbacks.getAuthorizationHeader(),
                    searchBoxText, offset, pageSize, AppPreferences.isUserRoleOne(), StreamApiCallbacks.searchUserQueryCallback(searchBoxText));
        } else {
            ServiceClient.getInstance().getUserService().getPopularUsers(StreamApiCallbacks.getAuthorizationHeader(),
                    offset, pageSize, StreamApiCallbacks.searchUserQueryCallback(""));
        }
    }
    @Override
    public void beforeTextChanged (CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {
        // Only letters, digits and underscore pass, and the empty string also matches, so clearing
        // the box reloads popular users. For example, ann_1 starts a search, while "ann b" only
        // shows the error and leaves the list unchanged.
        if (!s.toString().matches("[a-zA-Z0-9_]*")) {
            searchEditText.setError("Contains invalid characters");
        } else {
            // A new query restarts paging at 0 and empties the set; users itself is replaced when
            // the first page arrives.
            userSet.clear();
            hasMore = true;
            offset = 0;
            searchEditText.setError(null);
            fetchUsers(true);
        }
    }

    @Override
    public void afterTextChanged (Editable s) {
        // The social header shows only while the box is empty.
        if (s.length() == 0) {
            adapter.setHeaderVisible(true);
        } else {
            adapter.setHeaderVisible(false);
        }
    }

    @Subscribe
    public void getFuzzySearchResults (SearchUserQueryResponse userQueryResponse) {
        Log.d("", "loading results");
        paging.setVisibility(View.GONE);
        // A failed reply only hides the spinner and frees loading; offset, hasMore and the list
        // stay as they were.
        if (!userQueryResponse.getSuccess()) {
            progress.setVisibility(View.GONE);
            loading = false;
        } else {
            String query = userQueryResponse.getQuery();
            // Ignore responses for a query that no longer matches the search box
            if (searchEditText.getText().toString().equals(query)) {
                // offset advances by the number of users returned, capped at pageSize. For
                // example, a full page of 20 moves offset from 40 to 60, while a last page of 7
                // moves it from 40 to 47 and sets hasMore to false.
                if (userQueryResponse.getUsersList().getUsers().length >= pageSize) {
                    offset = offset + pageSize;
                } else {
                    offset = offset + userQueryResponse.getUsersList().getUsers().length;
                }
                progress.setVisibility(View.GONE);
                ArrayList <User> responseArrayList = new ArrayList <>(Arrays.asList(userQueryResponse.getUsersList().getUsers()));
                // New users go after those already in the set, and duplicates are skipped. The
                // whole set is then copied into users, so the adapter sees one ordered list.
                userSet.addAll(responseArrayList);
                users.clear();
                users.addAll(userSet);
                adapter.setUsers(users);
                adapter.notifyDataSetChanged();
                if (responseArrayList.size() > 0) {
                    Log.d("", "loading results = " + responseArrayList.size());
                }
                if (userQueryResponse.getUsersList().getUsers().length >= pageSize) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
            }
            // loading is freed even for a stale reply, so the next scroll can fetch for the
            // current text.
            loading = false;
        }
    }

    /**
     * Reads one call's worth of friend ids, up to 1000 of them, for the signed-in Twitter user,
     * starting at cursor -1. A non-zero nextCursor marks the result as limited.
     */
    private void loadTwitterFriends () {
        final ArrayList <String> friendIds = new ArrayList <>();
        // Requires an active Twitter session, which onFindFriendsClicked checks before calling
        // this.
        long currentUserId = ((TwitterSession) Twitter.getSessionManager().getActiveSession()).getUserId();
        TwitterFriendsClient friendsService = new TwitterFriendsClient(Twitter.getSessionManager().getActiveSession());
        friendsService.getFriendsService().show(currentUserId, -1L, 1000, new Callback <TwitterFriendsClient.FriendIdsResponse>() {
            @Override
            public void success (TwitterFriendsClient.FriendIdsResponse friendsIdsResult, Response response) {
                for (Long id : friendsIdsResult.ids) {
                    friendIds.add(String.valueOf(id));
                }
                if (friendsIdsResult.nextCursor == 0) {
                    onFriendIdsLoaded(friendIds, false);
                } else {
                    onFriendIdsLoaded(friendIds, true);
                }
            }

            @Override
            public void failure (RetrofitError e) {
                // Errors are shown only while attached; an HTTP 429 status gets its own rate-limit
                // message.
                if (isAdded() && activity != null) {
                    progressDialog.dismiss();
                    if (e.getResponse() != null && e.getResponse().getStatus() == 429) {
                        Toast.makeText(activity, "Rate limit exceeded", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "Error getting list of friends from Twitter", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Does nothing if the fragment was detached in the meantime. Otherwise it reports the ids as
     * network 1 with back enabled.
     */
    void onFriendIdsLoaded (ArrayList <String> friendIds, boolean limited) {
        if (isAdded()) {
            progressDialog.dismiss();
            onFriendsLoaded(1, friendIds, true, limited);
        }
    }

    @Override
    public void onLoginSuccess (int socialNetworkId, SocialUser socialUser, AccessToken accessToken) {

    }

    @Override
    public void onLoginStateChanged (int socialNetworkId, boolean isConnected) {

    }

    @Override
    public void onLoginCancelled () {
        // Dismisses only a dialog that exists and is showing, so it can be called at any point.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Second step for network 4. It turns the returned id array into a list, with null giving an
     * empty list, then opens FindUsersFragment with limited set to false.
     */
    OnRequestGetFriendsCompleteListener friendsListener = new OnRequestGetFriendsCompleteListener() {
        @Override
        public void OnGetFriendsIdComplete (int socialNetworkId, String[] entities) {
            if (isAdded()) {
                progressDialog.dismiss();
                ArrayList <String> contactIdList = new ArrayList <>();
                if (entities != null) {
                    for (String id : entities) {
                        contactIdList.add(id);
                    }
                }
                onFriendsLoaded(socialNetworkId, contactIdList, true, false);
            }
        }

        @Override
        public void OnGetFriendsComplete (int i, ArrayList <SocialPerson> arrayList) {

        }

        @Override
        public void onError (int socialNetworkID, String requestID, String errorMessage, Object data) {
            progressDialog.dismiss();
            Toast.makeText(activity, "Failed to pull friend list", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * First step for network 4. Success moves on to the friends request on the same network; an
     * error shows the link-account dialog.
     */
    OnRequestSocialPersonCompleteListener loginListener = new OnRequestSocialPersonCompleteListener() {
        @Override
        public void onRequestSocialPersonSuccess (int i, SocialPerson socialPerson) {
            socialNetworkManager.getSocialNetwork(i).requestGetFriends(friendsListener);
        }

        @Override
        public void onError (int i, String s, String errorMessage, Object o) {
            progressDialog.dismiss();
            dialogHelper.createLinkAccountDialog(activity, i, false).show();
        }
    };


}
