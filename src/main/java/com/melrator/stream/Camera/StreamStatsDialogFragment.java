/*
 * Packs the five values the capture screen passes in into a StreamStats and gives it to the new
 * fragment as arguments through argumentsFor, so they travel in its Bundle.
 */
package com.melrator.stream.Camera;

import com.melrator.stream.Model.StreamStats;
import com.melrator.stream.Model.User;

import java.util.ArrayList;

/**
 * The capture screen's end-of-stream stats, built from the values the screen kept.
 */
public class StreamStatsDialogFragment extends StatsFragment {

    /**
     * Likes, viewers and duration arrive already formatted as strings and are stored as given.
     */
    public static StreamStatsDialogFragment newInstance(String likes, String viewers, String duration,
            ArrayList<User> likeUsers, ArrayList<String> subscriptionIds) {
        StreamStats streamStats = new StreamStats();
        streamStats.setLikes(likes);
        streamStats.setViews(viewers);
        streamStats.setDuration(duration);
        streamStats.setLikeUsers(likeUsers);
        streamStats.setSubscriptionIds(subscriptionIds);
        StreamStatsDialogFragment fragment = new StreamStatsDialogFragment();
        // Arguments must be set before the fragment is added, which is why this happens here in
        // the factory.
        fragment.setArguments(argumentsFor(streamStats));
        return fragment;
    }
}
