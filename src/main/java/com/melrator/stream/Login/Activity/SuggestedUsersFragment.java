/*
 * Offers a list of popular users to subscribe to, then hands control back to the host.
 * onCreateView starts loadSuggestedUsers, whose UsersListCallback fills the list with every user
 * pre-checked. The Next button sends the checked users through saveUsers, and
 * SubscribeResponseCallback stores the new subscription count. The skip menu item, a list that
 * fails or comes back empty, a tap with nothing checked and a successful subscribe each end in
 * skipSuggestions, which calls the RefreshCallback the host must implement. Both callbacks ignore
 * their response once the fragment is no longer visible.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.stream.Adapter.UserListAdapter;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UsersList;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.RefreshCallback;
import com.melrator.stream.callback2.ValueConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a list of suggested popular users the user can subscribe to.
 */
public class SuggestedUsersFragment extends Fragment {

    private ListView usersListView;
    private ProgressDialog progressDialog;
    protected android.support.v7.app.AppCompatActivity activity;
    private UserListAdapter usersAdapter;
    private User user;
    private TextView nextButton;
    private UserApi suggestionsApi;
    private RefreshCallback homeListener;

    public static SuggestedUsersFragment newInstance() {
        SuggestedUsersFragment fragment = new SuggestedUsersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called; they provide the
        // skip action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Context mContext = inflater.getContext();

        View rootView = inflater.inflate(R.layout.fragment_suggestions, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Suggested Popular Users");
        }

        progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.loading_popular_users));
        // Not cancelable, so the user cannot back out while the list or subscribe request is
        // pending; the callbacks or the catch blocks dismiss it.
        progressDialog.setCancelable(false);

        nextButton = (TextView) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new SubscribeClickListener());

        user = AppPreferences.getUser();
        usersListView = (ListView) rootView.findViewById(R.id.usersList);
        suggestionsApi = new UserApiImpl();
        loadSuggestedUsers();

        hideKeyboard(mContext, rootView);
        return rootView;
    }

    protected void skipSuggestions(){
        // The single way back to the host; onAttach makes sure the host implements
        // RefreshCallback.
        homeListener.onRetry();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (android.support.v7.app.AppCompatActivity) activity;

        try {
            homeListener = (RefreshCallback) activity;
        } catch (ClassCastException e) {
            // Thrown at attach time, so a host without RefreshCallback fails before any skip is
            // attempted.
            throw new ClassCastException(activity.toString() + " must implement HomeListener");
        }
    }

    /**
     * Get the list of popular users from the server
     */
    protected void loadSuggestedUsers() {
        // UsersListCallback dismisses the dialog; when the request cannot be sent, the catch below
        // dismisses it and skips the suggestions entirely.
        progressDialog.show();
        try {
            suggestionsApi.fetchPage(15, 0, activity, new UsersListCallback());
        }
        catch (ApiException e){
            progressDialog.dismiss();
            e.printStackTrace();
            skipSuggestions();
        }
    }
    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager inputManager = (InputMethodManager)
                ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_suggested_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retValue = true;

        switch (menuItem.getItemId()) {
            case R.id.suggestion_skip:
                skipSuggestions();
                break;
            case android.R.id.home:
                // Consumed without any action.
                break;
            default:
                retValue = super.onOptionsItemSelected(menuItem);
                break;
        }
        return retValue;
    }

    public boolean isAttachedVisible(){
        // Fragment.isVisible is true only while the fragment is added, not hidden, and its view is
        // attached and visible; the callbacks use it to drop late responses.
        return isVisible();
    }


    private class UsersListCallback implements ValueConsumer<ApiBase> {

        @Override
        public void accept(ApiBase result) {

            // A response may arrive after the fragment is hidden or detached. Then nothing else is
            // done, but the dialog is still dismissed unless its activity is gone (not added).
            if (isAdded()) progressDialog.dismiss();
            if(isAttachedVisible()){

                UsersList users;
                try {
                    // When castOrThrow rejects the response, the suggestions are skipped rather
                    // than reported as an error.
                    users = (UsersList) AuthResponseFactory.castOrThrow(result, UsersList.class);
                } catch (ApiException b_) {
                    skipSuggestions();
                    return;
                }
                // Every suggested user starts checked, so tapping Next without changes subscribes
                // to all of them.
                for (int i = 0; i < users.getUsers().length; i++) {
                    users.getUsers()[i].setChecked(true);
                }
                List<User> userArrayList = new ArrayList<>(Arrays.asList(users.getUsers()));
                // The label counts all returned users, for example 15 users give Subscribe to
                // users (15); the adapter also receives the button.
                nextButton.setText("Subscribe to users (" + users.getUsers().length + ")");
                usersAdapter = new UserListAdapter(activity, R.layout.suggested_user_list, userArrayList, nextButton);
                // An empty list offers nothing, so the host is called instead of showing an empty
                // view.
                if (userArrayList.size() == 0) {
                    skipSuggestions();
                }
                else {
                    usersListView.setAdapter(usersAdapter);
                    usersAdapter.notifyDataSetChanged();
                }
            }



        }
    }

    /* Handles the subscribe response.
    * This updates the stored user's subscription count and moves on*/
    private class SubscribeResponseCallback implements ValueConsumer<ApiBase> {

        public SubscribeResponseCallback(){

        }

        @Override
        public void accept(ApiBase result) {

                // Dismissed before the visibility check, as in UsersListCallback, so the dialog
                // does not stay open when the response arrives late.
                if (isAdded()) progressDialog.dismiss();
                if(isAttachedVisible()) {
                    SubscribeToUserResponse  subscribeResponse;
                    try {
                        subscribeResponse = (SubscribeToUserResponse) AuthResponseFactory.castOrThrow(result, SubscribeToUserResponse.class);
                    } catch (ApiException e) {
                        Log.e(LogLevel.ERROR.toString(), e.getMessage());
                        // On failure the screen stays, so the user can tap Next again or skip.
                        Toast.makeText(activity, R.string.subscribe_unsuccessful, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the subscribed-to count is copied from the response into the stored
                    // user; its other fields keep their saved values.
                    User user = AppPreferences.getUser();
                    user.setSubscribedToCount(subscribeResponse.getUser().getSubscribedToCount());
                    AppPreferences.saveUser(user);
                    skipSuggestions();
                }

        }
    }

    public class SubscribeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // When the list never loaded, so there is no adapter, or no users are checked, the
            // screen is skipped without sending a request.
            if(usersAdapter != null && usersAdapter.getCheckedCount() > 0) {
                progressDialog.setMessage(getString(R.string.subscribing));
                progressDialog.show();
                try {
                suggestionsApi.saveUsers(usersAdapter.getCheckedUsers(), activity, new SubscribeResponseCallback());
                }
                catch (ApiException b_){
                    // A send failure only dismisses the dialog and logs; the screen stays for
                    // another try.
                    progressDialog.dismiss();
                    Log.v("Error", "Subscribe failed");
                }
            }
            else {
                skipSuggestions();
            }
        }
    }
}
