package com.melrator.stream.callback;

/**
 * Both outcomes carry the same three values, so callers can route them by itemId.
 */
public interface ResultCallback {
    void onSuccess(boolean fromSelection, int itemId, String value);
    void onFailure(boolean fromSelection, int itemId, String value);
}
