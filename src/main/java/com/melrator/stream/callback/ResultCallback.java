package com.melrator.stream.callback;

/**
 * Both outcomes carry the same three values, so callers can route them by position.
 */
public interface ResultCallback {
    void onSubscriptionChanged(boolean subscribed, int position, String userId);
    void onBlockChanged(boolean blocked, int position, String userId);
}
