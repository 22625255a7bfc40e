/*
 * Declares three notifications: a user change, a follow result with a success flag and an item id,
 * and a click carrying a social network id.
 */
package com.melrator.stream.callback;

import com.melrator.stream.Model.User;

public interface FollowCallback {
    void onFollowChanged(User user);
    void onFollowResult(User targetUser, boolean success, int itemId);
    void onFindFriendsClicked(int socialNetworkId);
}
