/*
 * Lists the session user's blocked users and lets each one be unblocked. onCreateView builds the
 * adapter on the users list, so every later change mutates that one list and then calls
 * notifyDataSetChanged and updateEmptyState. Every onResume reloads the list from the server and
 * replaces its contents. Each request's subscription goes into subscriptions, so onDestroy can
 * cancel any that are still running. Both callbacks return early once the fragment is no longer
 * added.
 */
package com.melrator.stream.Profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.stream.Adapter.BlockedUserRecyclerAdapter;
import com.melrator.stream.ApiRetrofit.AbstractCallback;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Model.SuccessModel;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UsersList;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Views.InsetDividerDecoration;
import com.melrator.stream.callback.UserActionListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.parceler.Parcels;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The users the session user has blocked, opened from the blocked count on the own profile (whose
 * user it is given). Each row can be unblocked, which removes it from the list.
 */
public class BlockedFragment extends TrackingFragment implements UserActionListener {

    private RecyclerView userRecyclerView;
    private TextView empty;
    private ProgressBar progress;

    /**
     * Blocked users are fetched in one request of up to this many rows.
     */
    private final long pageSize = 100;

    /**
     * The adapter is given this same list object, so rows change by editing it in place and then
     * notifying the adapter; reassigning the field would leave the adapter on the old list.
     */
    private ArrayList<User> users = new ArrayList<>();
    private BlockedUserRecyclerAdapter adapter;
    private CompositeSubscription subscriptions;
    private AppCompatActivity activity;

    public static BlockedFragment newInstance(User user) {
        BlockedFragment fragment = new BlockedFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", Parcels.wrap(user));
        fragment.setArguments(args);
        return fragment;
    }

    public BlockedFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the host must be an AppCompatActivity, or attaching throws
        // ClassCastException; the stored activity is then used for the toolbar, the adapter and
        // toasts.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onOptionsItemSelected, where the toolbar's home
        // arrow is turned into a back press.
        setHasOptionsMenu(true);
        // Created once per fragment instance and unsubscribed in onDestroy, which cancels any load
        // or unblock request still in flight.
        subscriptions = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blocked, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        userRecyclerView = (RecyclerView) rootView.findViewById(R.id.user_list);
        empty = (TextView) rootView.findViewById(R.id.list_empty);
        progress = (ProgressBar) rootView.findViewById(R.id.progress);

        // The fragment's own toolbar becomes the activity's action bar, so its home arrow and
        // title come from here.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.title_blocked_users);

        adapter = new BlockedUserRecyclerAdapter(users, activity);
        adapter.setUnblockListener(this);
        userRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        userRecyclerView.addItemDecoration(new InsetDividerDecoration(getResources()));
        userRecyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, not only the first, so coming back from another screen shows the
        // list as the server now has it.
        loadBlockedUsers();
        trackScreen("Blocked Users Fragment", activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests, so their callbacks don't run after the fragment is gone.
        subscriptions.unsubscribe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadBlockedUsers() {
        // The spinner is hidden again in both onSuccess and onFailure.
        progress.setVisibility(View.VISIBLE);
        subscriptions.add(ServiceClient.getInstance().getUserService()
                .getBlockedUsers(StreamApiCallbacks.getAuthorizationHeader(), 0, pageSize)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCallback<UsersList>() {
                    @Override
                    public void onSuccess(UsersList usersList) {
                        // A result that arrives after the fragment was removed is dropped, because
                        // its views and activity may no longer be usable.
                        if (!isAdded()) return;
                        progress.setVisibility(View.GONE);
                        // Clearing first makes each load a full replacement, so repeated resumes
                        // never duplicate rows.
                        users.clear();
                        // A reply with success false, or with no users array, leaves the list
                        // empty instead of keeping old rows.
                        if (usersList.getSuccess() && usersList.getUsers() != null) {
                            users.addAll(Arrays.asList(usersList.getUsers()));
                        }
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (!isAdded()) return;
                        progress.setVisibility(View.GONE);
                        // On failure the previous rows stay, and the empty text shows only if
                        // there were none.
                        updateEmptyState();
                        Toast.makeText(activity, "Connection error occurred.", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Unblocks the row's user; the row is removed once the server confirms.
     */
    @Override
    public void onUserAction(final User blockedUser, int position) {
        subscriptions.add(ServiceClient.getInstance().getUserService()
                .unblockUser(StreamApiCallbacks.getAuthorizationHeader(), blockedUser.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCallback<SuccessModel>() {
                    @Override
                    public void onSuccess(SuccessModel successModel) {
                        // A reply with success false leaves the row in place and shows no message.
                        if (!isAdded() || !successModel.isSuccess()) return;
                        // List.remove(Object) removes the first element equal to blockedUser, not
                        // the element at position. If the list was reloaded while the request ran,
                        // whether it still matches depends on User.equals.
                        users.remove(blockedUser);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                        Toast.makeText(activity, blockedUser.getUsername() + " has been removed from block list",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (isAdded()) {
                            Toast.makeText(activity, "Connection error occurred.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    private void updateEmptyState() {
        // Derived from the list itself, so it stays right after loads, failures and removals
        // alike.
        empty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
