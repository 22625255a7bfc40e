/*
 * Delivers a single loaded User to the implementer.
 */
package com.melrator.stream.callback;

import com.melrator.stream.Model.User;

public interface UserCallback {
    void onUserLoaded(User user);
}
