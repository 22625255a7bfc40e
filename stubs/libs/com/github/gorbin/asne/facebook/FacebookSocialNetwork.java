// Stand-in for ASNE, Android Social Networks Extended (com.github.gorbin.asne) written for this
// project (called members only). Sign-in is not rebuilt: see FacebookSocialNetwork.
package com.github.gorbin.asne.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import standin.StandInAccount;

/**
 * Facebook (id 4). Login signs in the account set in the system property stubs.facebook.account,
 * e.g. "id=1001;name=Bob;email=bob@example.org;city=Oslo;friends=1002,1003;publish=false", and
 * keeps its token in the app's preferences like the Facebook SDK's token cache. publish=false
 * stands for a user who did not grant posting. With no account set, login fails.
 */
public class FacebookSocialNetwork extends SocialNetwork {
    public static final int ID = 4;

    /**
     * Static, so a post made through one instance is a duplicate for every other instance in the
     * run, across logouts too.
     */
    private static final Set<String> posts = Collections.synchronizedSet(new HashSet<String>());
    private final SharedPreferences prefs;

    public FacebookSocialNetwork(Fragment fragment, Context context, ArrayList<String> permissions) {
        // The fragment and permissions are ignored; requested permissions play no part in
        // postAllowed.
        prefs = context.getSharedPreferences("social_networks", Context.MODE_PRIVATE);
    }

    /** Test hook of the stand-in: the posts made in this run, each "account id" + newline + text. */
    public static Set<String> posts() {
        synchronized (posts) {
            return new HashSet<>(posts);
        }
    }

    @Override
    public boolean isConnected() {
        return prefs.getString("FacebookSocialNetwork.token", null) != null;
    }

    @Override
    public void requestLogin(OnLoginCompleteListener onLoginCompleteListener) {
        super.requestLogin(onLoginCompleteListener);
        // Nothing is asked of the user: login succeeds whenever the property gives an id, and the
        // token is a new random UUID.
        StandInAccount account = StandInAccount.of("facebook");
        if (account == null || account.get("id") == null) {
            fail(REQUEST_LOGIN, "Login canceled: no Facebook account");
            return;
        }
        prefs.edit().putString("FacebookSocialNetwork.token", UUID.randomUUID().toString())
                .putString("FacebookSocialNetwork.user", account.get("id")).apply();
        answer(REQUEST_LOGIN, new Answer<OnLoginCompleteListener>() {
            @Override
            public void give(OnLoginCompleteListener listener) {
                listener.onLoginSuccess(ID);
            }
        });
    }

    @Override
    public void logout() {
        prefs.edit().remove("FacebookSocialNetwork.token").remove("FacebookSocialNetwork.user").apply();
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public AccessToken getAccessToken() {
        return new AccessToken(prefs.getString("FacebookSocialNetwork.token", null), null);
    }

    /** The user may post when signed in and the account grants it (publish is not "false"). */
    public boolean postAllowed() {
        StandInAccount account = signedInAccount();
        // Returns true while signed out; false only when signed in and the account is missing, has
        // another id, or sets publish=false.
        return !isConnected() || account != null && !"false".equals(account.get("publish"));
    }

    /** The signed-in person (userID null or the user's own id). */
    @Override
    public void requestSocialPerson(String userID, OnRequestSocialPersonCompleteListener listener) {
        super.requestSocialPerson(userID, listener);
        final StandInAccount account = signedInAccount();
        if (account == null) {
            // A token with no matching account, because the property changed or was removed after
            // login, gets the token error; no token gets the login prompt.
            fail(REQUEST_GET_PERSON, isConnected() ? "Error validating access token" : "Please login first");
            return;
        }
        if (userID != null && !userID.equals(account.get("id"))) {
            fail(REQUEST_GET_PERSON, "Unsupported get request: " + userID);
            return;
        }
        final FacebookPerson person = new FacebookPerson();
        person.id = account.get("id");
        person.name = account.get("name");
        person.email = account.get("email");
        person.city = account.get("city");
        person.avatarURL = account.get("imageUrl");
        person.profileURL = account.get("profileUrl");
        answer(REQUEST_GET_PERSON, new Answer<OnRequestSocialPersonCompleteListener>() {
            @Override
            public void give(OnRequestSocialPersonCompleteListener listener) {
                listener.onRequestSocialPersonSuccess(ID, person);
            }
        });
    }

    @Override
    public void requestGetFriends(OnRequestGetFriendsCompleteListener listener) {
        super.requestGetFriends(listener);
        StandInAccount account = signedInAccount();
        if (account == null) {
            fail(REQUEST_GET_FRIENDS, isConnected() ? "Error validating access token" : "Please login first");
            return;
        }
        // Each friend carries only its id.
        final String[] ids = account.list("friends");
        final ArrayList<SocialPerson> persons = new ArrayList<>();
        for (String id : ids) {
            SocialPerson person = new SocialPerson();
            person.id = id;
            persons.add(person);
        }
        answer(REQUEST_GET_FRIENDS, new Answer<OnRequestGetFriendsCompleteListener>() {
            @Override
            public void give(OnRequestGetFriendsCompleteListener listener) {
                listener.OnGetFriendsIdComplete(ID, ids);
                listener.OnGetFriendsComplete(ID, persons);
            }
        });
    }

    @Override
    public void requestPostMessage(String message) {
        super.requestPostMessage(message);
        publish(REQUEST_POST_MESSAGE, message);
    }

    @Override
    public void requestPostLink(Bundle bundle, String message, OnPostingCompleteListener listener) {
        super.requestPostLink(bundle, message, listener);
        publish(REQUEST_POST_LINK, message + "\n" + bundle.getString("link"));
    }

    /** Posts as the signed-in user; the same post twice fails as Facebook's duplicate. */
    private void publish(String requestID, String post) {
        StandInAccount account = signedInAccount();
        if (account == null) {
            fail(requestID, "no session");
        } else if (!postAllowed()) {
            fail(requestID, "permission not granted");
        } else if (!posts.add(account.get("id") + "\n" + post)) {
            fail(requestID, "Duplicate status message");
        } else {
            answer(requestID, new Answer<OnPostingCompleteListener>() {
                @Override
                public void give(OnPostingCompleteListener listener) {
                    listener.onPostSuccessfully(ID);
                }
            });
        }
    }

    /** The set account, if it is the one that signed in here. */
    private StandInAccount signedInAccount() {
        StandInAccount account = StandInAccount.of("facebook");
        String user = prefs.getString("FacebookSocialNetwork.user", null);
        return isConnected() && account != null && user != null && user.equals(account.get("id")) ? account : null;
    }
}
