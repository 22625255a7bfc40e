// Stand-in for ASNE, Android Social Networks Extended (com.github.gorbin.asne) written for this
// project (called members only). Sign-in is not rebuilt: see FacebookSocialNetwork.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One social network. A request goes to the listener given with it, or else to the one set for
 * that kind of request; each answer is delivered once, on the main thread.
 */
public abstract class SocialNetwork {
    public static final String REQUEST_LOGIN = "SocialNetwork.REQUEST_LOGIN";
    public static final String REQUEST_GET_PERSON = "SocialNetwork.REQUEST_GET_PERSON";
    public static final String REQUEST_GET_CURRENT_PERSON = "SocialNetwork.REQUEST_GET_CURRENT_PERSON";
    public static final String REQUEST_POST_MESSAGE = "SocialNetwork.REQUEST_POST_MESSAGE";
    public static final String REQUEST_POST_LINK = "SocialNetwork.REQUEST_POST_LINK";
    public static final String REQUEST_GET_FRIENDS = "SocialNetwork.REQUEST_GET_FRIENDS";

    protected Map<String, SocialNetworkListener> mGlobalListeners = new HashMap<>();
    protected Map<String, SocialNetworkListener> mLocalListeners = new HashMap<>();

    public abstract boolean isConnected();

    public abstract void logout();

    public abstract int getID();

    public abstract AccessToken getAccessToken();

    public void requestLogin() {
        requestLogin(null);
    }

    public void requestLogin(OnLoginCompleteListener onLoginCompleteListener) {
        if (isConnected()) {
            throw new SocialNetworkException("Already connected, please check isConnected() method");
        }
        registerListener(REQUEST_LOGIN, onLoginCompleteListener);
    }

    public void requestSocialPerson(String userID) {
        requestSocialPerson(userID, null);
    }

    public void requestSocialPerson(String userID, OnRequestSocialPersonCompleteListener listener) {
        registerListener(REQUEST_GET_PERSON, listener);
    }

    /**
     * This overload takes no listener, so the answer goes to the one set with
     * setOnPostingMessageCompleteListener, if any.
     */
    public void requestPostMessage(String message) {
        registerListener(REQUEST_POST_MESSAGE, null);
    }

    public void requestPostLink(Bundle bundle, String message, OnPostingCompleteListener listener) {
        registerListener(REQUEST_POST_LINK, listener);
    }

    public void requestGetFriends() {
        requestGetFriends(null);
    }

    public void requestGetFriends(OnRequestGetFriendsCompleteListener listener) {
        registerListener(REQUEST_GET_FRIENDS, listener);
    }

    public void cancelLoginRequest() {
        mLocalListeners.remove(REQUEST_LOGIN);
    }

    public void cancelGetCurrentPersonRequest() {
        mLocalListeners.remove(REQUEST_GET_CURRENT_PERSON);
    }

    public void cancelAll() {
        mLocalListeners.clear();
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        mGlobalListeners.put(REQUEST_LOGIN, listener);
    }

    public void setOnRequestSocialPersonCompleteListener(OnRequestSocialPersonCompleteListener listener) {
        mGlobalListeners.put(REQUEST_GET_PERSON, listener);
    }

    public void setOnRequestGetFriendsCompleteListener(OnRequestGetFriendsCompleteListener listener) {
        mGlobalListeners.put(REQUEST_GET_FRIENDS, listener);
    }

    public void setOnPostingMessageCompleteListener(OnPostingCompleteListener listener) {
        mGlobalListeners.put(REQUEST_POST_MESSAGE, listener);
    }

    private void registerListener(String requestID, SocialNetworkListener listener) {
        mLocalListeners.put(requestID, listener != null ? listener : mGlobalListeners.get(requestID));
    }

    /** An answer to the pending request of this kind, given to its listener on the main thread. */
    protected interface Answer<L extends SocialNetworkListener> {
        void give(L listener);
    }

    @SuppressWarnings("unchecked")
    protected <L extends SocialNetworkListener> void answer(final String requestID, final Answer<L> answer) {
        post(requestID, new Answer<SocialNetworkListener>() {
            @Override
            public void give(SocialNetworkListener listener) {
                answer.give((L) listener);
            }
        });
    }

    protected void fail(final String requestID, final String errorMessage) {
        post(requestID, new Answer<SocialNetworkListener>() {
            @Override
            public void give(SocialNetworkListener listener) {
                // Every failure passes null as the error's data.
                listener.onError(getID(), requestID, errorMessage, null);
            }
        });
    }

    private void post(final String requestID, final Answer<SocialNetworkListener> answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Removal here also lets a cancel drop an answer already queued: after cancelAll
                // or a cancel method, the runnable finds no listener and delivers nothing.
                SocialNetworkListener listener = mLocalListeners.remove(requestID);
                if (listener != null) {
                    answer.give(listener);
                }
            }
        });
    }
}
