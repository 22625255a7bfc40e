/*
 * Passes a User together with its int position to the implementer.
 */
package com.melrator.stream.callback;

import com.melrator.stream.Model.User;

public interface UserActionListener {
    void onUserAction(User user, int position);
}
