/*
 * Lists the users who match a set of contact IDs from one social provider, so the user can
 * subscribe to them, and offers a share prompt when none match. newInstance packs the provider,
 * the IDs and two flags into arguments that onCreate reads, and onCreateView builds a Social query
 * from them. That query is serialized to JSON and sent through setUserProperty, unless a list was
 * restored from saved state. FetchUsersCallback fills the list or shows the empty view, and
 * onSaveInstanceState stores the list so a recreated fragment shows it without a new request.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrator.stream.Adapter.SubscribableUserAdapter;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.Social;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UsersList;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.JsonUtils;
import com.melrator.stream.callback2.ValueConsumer;

import java.util.ArrayList;
import java.util.Arrays;

import org.parceler.Parcels;

public class FindUsersFragment extends TrackingFragment
{
    protected AppCompatActivity activity;
    private ListView usersList;
    private UserApi userApi;
    /**
     * Query sent to the API: provider, contact IDs, a limit of 150 and offset 0.
     */
    private Social socialQuery;
    private String encodedQuery;
    private String provider;
    private ArrayList<String> contactIds;
    private ProgressDialog loadingDialog;
    /**
     * Users shown in the list; set by the fetch callback or restored in onCreate, and saved in
     * onSaveInstanceState.
     */
    private ArrayList<User> users;
    private SubscribableUserAdapter userListAdapter;
    private User currentUser;
    private boolean backEnabled;
    RelativeLayout noFriendsView;
    Button shareButton;
    /**
     * When true, onCreateView shows the limited-results notice.
     */
    boolean limited = false;
    private TextView limitedNotice;

    /**
     * Packs the values read back in onCreate; the keys used here must match the ones used there.
     */
    public static FindUsersFragment newInstance(String provider, ArrayList<String> contactIdList, boolean backEnabled, boolean limited)
    {
        FindUsersFragment fragment = new FindUsersFragment();
        Bundle args = new Bundle();
        args.putString("provider", provider);
        args.putStringArrayList("contactIdList", contactIdList);
        args.putBoolean("backEnabled", backEnabled);
        args.putBoolean("limited", limited);
        fragment.setArguments(args);
        return fragment;
    }

    public FindUsersFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            provider = arguments.getString("provider");
            contactIds = arguments.getStringArrayList("contactIdList");
            backEnabled = arguments.getBoolean("backEnabled");
            // Defaults to false when the key is missing.
            limited = arguments.getBoolean("limited", false);
        }

        // Restores the list saved under the same key in onSaveInstanceState, so a recreated
        // fragment can skip the request.
        if (savedInstanceState != null) {
            users = Parcels
                    .unwrap(savedInstanceState.getParcelable("usersArrayList"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_find_users,
                                         container, false);

        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            // Title-cases the provider for the title, for example "TWITTER" gives "Twitter
            // Friends". The provider must be non-null and non-empty, because charAt(0) throws on
            // an empty string.
            String formattedProvider =  String.valueOf(provider.charAt(0)).toUpperCase() +
                                                        provider.substring(1, provider.length()).toLowerCase();

            activity.getSupportActionBar().setTitle(formattedProvider + " Friends");
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setHasOptionsMenu(true);

        loadingDialog = DialogHelper.createProgressDialog(activity, getString(R.string.please_wait));
        // The user may dismiss the wait dialog; the request continues, and its callback still
        // updates the list.
        loadingDialog.setCancelable(true);
        currentUser = AppPreferences.getUser();

        usersList = (ListView)rootView.findViewById(R.id.usersList);
        noFriendsView = (RelativeLayout) rootView.findViewById(R.id.no_friends);
        shareButton = (Button) rootView.findViewById(R.id.share_button);
        limitedNotice = (TextView) rootView.findViewById(R.id.twitter_limited);

        if(limited) {
            limitedNotice.setVisibility(View.VISIBLE);
        }

        shareButton.setOnClickListener(new ShareClickListener());

        socialQuery = new Social();
        socialQuery.setSocialProvider(provider);
        socialQuery.setSocialIds(contactIds);
        // One page only: at most 150 users, starting from the first.
        socialQuery.setLimit(150);
        socialQuery.setOffset(0);
        encodedQuery = JsonUtils.toJson(socialQuery);

        // A request is made only when no list was restored or the restored list is empty.
        if (users == null || users.size() == 0) {
            loadingDialog.show();

            userApi = new UserApiImpl();
            try {
                userApi.setUserProperty(currentUser,
                                           encodedQuery,
                                           activity,
                                           new FetchUsersCallback());
            } catch (Exception e1) {
                // If the request cannot be started, the list is hidden and the no-friends view
                // with its share button is shown.
                loadingDialog.dismiss();
                Log.e(LogLevel.ERROR.toString(), "Could not fetch users", e1);
                usersList.setVisibility(View.GONE);
                noFriendsView.setVisibility(View.VISIBLE);
            }
        } else {
            // A restored non-empty list is shown directly, without a request.
            userListAdapter = new SubscribableUserAdapter(activity, R.layout.user_list, users);
            usersList.setAdapter(userListAdapter);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (AppCompatActivity)activity;
    }

    @Override
    public void onDestroyView()
    {
        // Closes the wait dialog when the view goes away; a callback that arrives after this
        // returns early and never dismisses it itself.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the current list, which is still null if no response has arrived yet.
        outState.putParcelable("usersArrayList", Parcels.wrap(users));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_find_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class FetchUsersCallback
            implements ValueConsumer<ApiBase>
    {
        @Override
        public void accept(ApiBase result)
        {
            // Returns early once the view is destroyed, since the list and empty views it would
            // update belong to the old view.
            if (getView() == null) {
                return;
            }
            loadingDialog.dismiss();

            try {
                UsersList usersList = AuthResponseFactory
                        .castOrThrow(result,
                                     UsersList.class);

                // Copies the result array into a list that the adapter shows and that is kept for
                // saved state.
                users = new ArrayList<>(Arrays.asList(usersList.getUsers()));
                userListAdapter = new SubscribableUserAdapter(activity,
                                                              R.layout.user_list,
                                                              users);

                // A result with zero users hides the list and shows the no-friends view instead.
                if (usersList.getUsers().length != 0) {
                    FindUsersFragment.this.usersList
                            .setAdapter(userListAdapter);
                    noFriendsView.setVisibility(View.GONE);
                } else {
                    FindUsersFragment.this.usersList.setVisibility(View.GONE);
                    noFriendsView.setVisibility(View.VISIBLE);
                }
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                // An error result is handled like an empty one: list hidden, no-friends view
                // shown.
                FindUsersFragment.this.usersList.setVisibility(View.GONE);
                noFriendsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the system chooser for a plain-text share with a fixed subject and the share_stream
     * text. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET clears the chosen app's activity from this task
     * when the task is reset.
     */
    public class ShareClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check Out Beamcast.example!");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_stream));
            startActivity(Intent.createChooser(shareIntent, "Share Beamcast.example"));
        }
    }
}
