// Stand-in for ASNE, Android Social Networks Extended (com.github.gorbin.asne) written for this
// project (called members only). Sign-in is not rebuilt: see FacebookSocialNetwork.
package com.github.gorbin.asne.core.listener;

import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;
import com.github.gorbin.asne.core.persons.SocialPerson;

import java.util.ArrayList;

public interface OnRequestGetFriendsCompleteListener extends SocialNetworkListener {
    void OnGetFriendsIdComplete(int socialNetworkID, String[] friendsID);

    void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> socialFriends);
}
