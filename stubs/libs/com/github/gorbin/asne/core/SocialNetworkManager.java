// Stand-in for ASNE, Android Social Networks Extended (com.github.gorbin.asne) written for this
// project (called members only). Sign-in is not rebuilt: see FacebookSocialNetwork.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A retained, view-less fragment that holds the social networks and reports when they are ready. */
public class SocialNetworkManager extends Fragment {
    private final Map<Integer, SocialNetwork> socialNetworks = new LinkedHashMap<>();
    private OnInitializationCompleteListener onInitializationCompleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume while a listener is set, so a fragment resumed twice reports
        // twice.
        if (onInitializationCompleteListener != null) {
            onInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    public SocialNetwork getSocialNetwork(int id) {
        if (!socialNetworks.containsKey(id)) {
            throw new SocialNetworkException("Social network with id = " + id + " not found");
        }
        return socialNetworks.get(id);
    }

    public void addSocialNetwork(SocialNetwork socialNetwork) {
        if (socialNetworks.containsKey(socialNetwork.getID())) {
            throw new SocialNetworkException("Social network with id = " + socialNetwork.getID() + " already exists");
        }
        socialNetworks.put(socialNetwork.getID(), socialNetwork);
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return Collections.unmodifiableList(new ArrayList<>(socialNetworks.values()));
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        onInitializationCompleteListener = listener;
    }

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }
}
