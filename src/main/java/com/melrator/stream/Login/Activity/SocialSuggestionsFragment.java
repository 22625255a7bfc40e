/*
 * Finds the user's friends on the network named by the "provider" argument, asks the server which
 * of them have accounts, and lets the user subscribe to them in one step. startFriendSearch turns
 * the provider into an id and fetches friend ids. Facebook goes through the asne
 * SocialNetworkManager fragment and answers in OnGetFriendsIdComplete, Twitter goes through
 * TwitterFriendsClient, and Google is left to the host's loadGoogleFriends. fetchSocialUsers sends
 * the ids to the server, and UsersCallback lists the matches with every one pre-checked. The next
 * button sends the checked users to saveUsers, and SubscribeCallback updates the stored
 * subscription count. Empty results and failures while looking up friends fall back to
 * showPopularSuggestions; subscribe failures only close the dialog or show a toast.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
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

import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.persons.SocialPerson;
import com.melrator.stream.Adapter.UserListAdapter;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TwitterFriendsClient;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.Social;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UsersList;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.JsonUtils;
import com.melrator.stream.callback.VideoControls;
import com.melrator.stream.callback2.ValueConsumer;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SocialSuggestionsFragment extends Fragment implements com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener {

    protected AppCompatActivity hostActivity;
    VideoControls listener;

    private ListView usersList;
    private UserApi subscribeService;
    private User currentUser;
    private Social socialRequest;
    private String socialRequestJson;
    private UserListAdapter usersAdapter;
    private TextView nextButton;
    private ProgressDialog progressDialog;
    /**
     * 4 is Facebook, 1 Twitter and 3 Google, the same ids SocialSignUpFragment uses; any other
     * provider leaves it at 0, and then no search is started.
     */
    private int socialNetworkId;
    private com.github.gorbin.asne.core.SocialNetworkManager socialNetworkFragment;
    private String provider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();

        if (args != null){
            // Read in onCreate so that it is ready before onCreateView builds the title and calls
            // startFriendSearch.
            provider = args.getString("provider");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = inflater.getContext();


        View rootView = inflater.inflate(R.layout.fragment_suggestions, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            hostActivity.setSupportActionBar(toolbar);
            if (provider != null) {
                String firstLetter = String.valueOf(provider.charAt(0));
                // Capitalizes the provider for the title, so "FACEBOOK" gives "Facebook Friends".
                String providerTitle = firstLetter.toUpperCase() + provider.substring(1, provider.length()).toLowerCase();
                hostActivity.getSupportActionBar().setTitle(providerTitle + " Friends");
            } else {
                hostActivity.getSupportActionBar().setTitle("Suggested Social Users");
            }
        }

        progressDialog = DialogHelper.createProgressDialog(hostActivity, getString(R.string.please_wait));
        // Unlike the sign-up dialog, this one can be dismissed with back.
        progressDialog.setCancelable(true);

        nextButton = (TextView) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new SubscribeClickListener());

        usersList = (ListView) rootView.findViewById(R.id.usersList);

        startFriendSearch();

        hideKeyboard(context, rootView);
        return rootView;
    }

    /**
     * An empty list goes straight to popular suggestions. Otherwise the request names the provider
     * and the ids, asks for at most 150 users starting at offset 0, and is sent as JSON with the
     * stored user; UsersCallback gets the reply.
     */
    public void fetchSocialUsers(ArrayList<String> userList){

        if (userList.size() == 0){
            showPopularSuggestions();
        }else {

            currentUser = AppPreferences.getUser();

            socialRequest = new Social();
            socialRequest.setSocialProvider(provider);
            socialRequest.setSocialIds(userList);
            socialRequest.setLimit(150);
            socialRequest.setOffset(0);
            socialRequestJson = JsonUtils.toJson(socialRequest);


            // Kept in a field because SubscribeClickListener reuses it. usersAdapter is only
            // created in UsersCallback, which is reached only through this call, so the service is
            // always set when the adapter exists.
            subscribeService = new UserApiImpl();
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            try {
                subscribeService.setUserProperty(currentUser, socialRequestJson, hostActivity, new UsersCallback());

            } catch (ApiException apiException) {
                progressDialog.dismiss();
                showPopularSuggestions();
            }
        }
    }

    protected void showPopularSuggestions() {

        // Dismisses the dialog only if it exists and is still showing, because this is reached
        // from many paths at different stages.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        FragmentManager fragmentManager = getFragmentManager();
        // The tag and back stack name match the ones used by SignUpEmailFragment and
        // SubscribeCallback, and a back press returns to this screen.
        fragmentManager.beginTransaction().replace(R.id.container, SuggestedUsersFragment.newInstance(), "PopularSuggestionsFragment").addToBackStack("PopularSuggestionsFragment").commit();

    }

    protected void startFriendSearch(){

        // Matching here ignores case, while getProviderDisplayName compares exactly. So "facebook"
        // gets id 4, but the progress message says "Social friends".
        if (provider.equalsIgnoreCase("FACEBOOK")){
            socialNetworkId = 4;
        }else if (provider.equalsIgnoreCase("TWITTER")){
            socialNetworkId = 1;
        }else if (provider.equalsIgnoreCase("GOOGLE")) {
            socialNetworkId = 3;
        }

        progressDialog.setMessage("Finding your " + getProviderDisplayName(provider) + " friends with Stre.am accounts");
        progressDialog.show();

        if(socialNetworkId == 4){

            // Finds the SocialNetworkManager fragment by its class name tag. If it is not there,
            // no request is made.
            socialNetworkFragment = (com.github.gorbin.asne.core.SocialNetworkManager) getFragmentManager().findFragmentByTag(com.github.gorbin.asne.core.SocialNetworkManager.class.getName());

            if(socialNetworkFragment != null) {

                SocialNetwork socialNetwork = socialNetworkFragment.getSocialNetwork(socialNetworkId);
                // The completion listener is registered before requestGetFriends, so the reply
                // reaches OnGetFriendsIdComplete.
                socialNetwork.setOnRequestGetFriendsCompleteListener(this);

                SocialNetwork socialNetwork2 = socialNetworkFragment.getSocialNetwork(socialNetworkId);
                socialNetwork2.requestGetFriends();
            }
        }else if(socialNetworkId == 1){
            loadTwitterFriends();
        }else if(socialNetworkId == 3){
            if(listener != null){
                listener.loadGoogleFriends();
            }
        }

    }

    public void loadTwitterFriends(){

        final ArrayList<String> friendIds = new ArrayList<>();

        // Needs an active Twitter session, from which both the user id and the friends client are
        // taken.
        long twitterId = ((TwitterSession)com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession()).getUserId();
        TwitterFriendsClient friendsService = new TwitterFriendsClient(com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession());
        // Asks for the first page (cursor -1) with a count of 1000; no further pages are
        // requested.
        friendsService.getFriendsService().show(twitterId, Long.valueOf(-1), 1000, new Callback() {
            @Override
            public void success(Object o, Response response) {
                // A reply that arrives after the fragment is detached is dropped, so no fragment
                // transaction is attempted without a host.
                if (isAdded() && hostActivity != null) {
                    handleFriendIds((TwitterFriendsClient.FriendIdsResponse) o, response);
                }
            }

            public void handleFriendIds(TwitterFriendsClient.FriendIdsResponse friendIdsResult, Response response) {

                // The ids are stored as strings because the Social request carries string ids.
                for (Long id : friendIdsResult.ids){
                    friendIds.add(String.valueOf(id));
                }

                if (friendIds.size() == 0){
                    showPopularSuggestions();
                }else {
                    fetchSocialUsers(friendIds);
                }


            }

            @Override
            public void failure(RetrofitError e) {

                if (isAdded() && hostActivity != null) {
                    progressDialog.dismiss();
                    showPopularSuggestions();
                }
            }
        });
    }

    /**
     * Needs an exact upper-case match: "GOOGLE" gives "Google Plus", while "Google" or any unknown
     * value gives "Social".
     */
    public String getProviderDisplayName(String provider){
        if (provider.equals("GOOGLE")){
            return "Google Plus";
        }else if (provider.equals("FACEBOOK")){
            return "Facebook";
        }else if (provider.equals("TWITTER")){
            return "Twitter";
        }else {
            return "Social";
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (AppCompatActivity)activity;
        // Both casts are unguarded, so the host must also implement VideoControls.
        listener = (VideoControls)activity;
    }

    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_suggested_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                // Up is consumed here (result stays true) and does nothing else.
                break;
            case R.id.suggestion_skip:
                showPopularSuggestions();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void OnGetFriendsIdComplete(int socialNetworkId, String[] friendIds){

        Log.v("complete", "True");

        ArrayList<String> contactIdList = new ArrayList<>();

        if (friendIds != null) {
            for (String id : friendIds) {
                contactIdList.add(id);
                Log.v("Contact", id);
            }
            fetchSocialUsers(contactIdList);
        }else {
            showPopularSuggestions();
        }
    }

    @Override
    public void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> socialPersons) {

    }

    @Override
    public void onError(int socialNetworkID, String requestID, String message, Object obj) {
        showPopularSuggestions();
    }

    public boolean isFragmentVisible() {
        return this.isVisible();
    }

    private class UsersCallback implements ValueConsumer<ApiBase> {

        @Override
        public void accept(ApiBase result) {

            // When the fragment is not visible, the reply is ignored entirely.
            if(isFragmentVisible()) {

                progressDialog.dismiss();

                UsersList users;

                try {
                    users = (UsersList) AuthResponseFactory.castOrThrow(result, UsersList.class);

                    // Every match starts checked, so with 3 users the button first reads
                    // "Subscribe to users (3)".
                    for (int i = 0; i < users.getUsers().length; i++) {
                        users.getUsers()[i].setChecked(true);
                    }

                    nextButton.setText("Subscribe to users (" + users.getUsers().length + ")");

                    List<User> userArrayList = new ArrayList<User>(Arrays.asList(users.getUsers()));

                    usersAdapter = new UserListAdapter(hostActivity, R.layout.suggested_user_list, userArrayList, nextButton);

                    // The button label is set even when the list is empty; an empty result then
                    // moves on to popular suggestions instead of showing a blank list.
                    if (userArrayList.size() != 0){
                        usersList.setAdapter(usersAdapter);
                    }else {
                        showPopularSuggestions();
                    }

                } catch (ApiException e) {

                    Log.e(LogLevel.ERROR.toString(), e.getMessage());
                    showPopularSuggestions();
                }
            }
        }

    }

    public class SubscribeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // With no adapter or nothing checked, the button acts as a skip to popular
            // suggestions.
            if (usersAdapter != null && usersAdapter.getCheckedCount() > 0) {
                progressDialog.setMessage(getString(R.string.subscribing));
                progressDialog.show();
                try {
                    subscribeService.saveUsers(usersAdapter.getCheckedUsers(), hostActivity, new SubscribeCallback());

                } catch (ApiException apiException) {
                    progressDialog.dismiss();
                    Log.v("Error", "Subscribe failed");
                }

            } else {
                showPopularSuggestions();
            }

        }
    }

    private class SubscribeCallback implements ValueConsumer<ApiBase> {

        @Override
        public void accept(ApiBase result) {
            // The dialog is closed before parsing, so it is gone on both outcomes.
            progressDialog.dismiss();
            SubscribeToUserResponse subscribeToUserResponse;

            try {
                subscribeToUserResponse = (SubscribeToUserResponse) AuthResponseFactory.castOrThrow(result, SubscribeToUserResponse.class);

            } catch (ApiException e) {

                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                Toast.makeText(hostActivity, R.string.subscribe_unsuccessful, Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the subscribed count is copied from the response to the stored user, and the
            // user is then saved back.
            User updatedUser = AppPreferences.getUser();

            updatedUser.setSubscribedToCount(subscribeToUserResponse.getUser().getSubscribedToCount());

            AppPreferences.saveUser(updatedUser);

            // The updated count is saved even after detach, but navigation needs the fragment
            // manager, which is available only while the fragment is added.
            if (!isAdded()) {
                return;
            }

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, SuggestedUsersFragment.newInstance(), "PopularSuggestionsFragment").addToBackStack("PopularSuggestionsFragment").commit();

        }

    }
}
