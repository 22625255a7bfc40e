/*
 * Declares stream actions: opening subscriptions, following, unfollowing, and selecting a given
 * Stream.
 */
package com.melrator.stream.callback;

import com.melrator.stream.Model.Stream;

public interface StreamActionCallback {
    void onSubscriptionsClicked();
    void onFollow();
    void onUnfollow();
    void onStreamSelected(Stream selectedStream);
}
