/*
 * Reports a loaded Stream, an array of nested streams, a finished refresh, a user update with an
 * add flag and a position, and a selected reel's user id.
 */
package com.melrator.stream.callback;

import com.melrator.stream.Model.NestedStream;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;

/**
 * Stream loading events.
 */
public interface StreamCallback {
    void onStreamLoaded(Stream stream);
    void onNestedStreams(NestedStream[] nestedStream);
    void onRefreshed();
    void onUserUpdated(User user, boolean add, int position);
    void onReelSelected(String userId);
}
