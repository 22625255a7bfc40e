/*
 * Declares user operations: fetching, editing and merging users, changing passwords, uploading an
 * avatar, connecting social accounts, setting or removing named properties, paging through users,
 * finding, saving and removing them. Every method returns void and can throw ApiException, so
 * results arrive only through the ValueConsumer passed in.
 */
package com.melrator.stream.Api;

import android.content.Context;

import com.melrator.stream.Model.NewPassword;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.callback2.ValueConsumer;

import java.io.File;
import java.util.ArrayList;

public interface UserApi {

    public abstract void fetchUser(User user,
                          Context context,
                          ValueConsumer completioner) throws ApiException;

    public abstract void changePassword(NewPassword newPassword,
                               User user,
                               Context context,
                               ValueConsumer completioner) throws ApiException;

    /**
     * Takes both the current user and the edited user, so an implementation can compare or
     * authorize against the current one.
     */
    public abstract void editUser(User currentUser, User user, Context context,
                                   final ValueConsumer completioner) throws ApiException ;

    public void uploadAvatar(
            final User user,
            final File file,
            Context context,
            final ValueConsumer completioner) throws ApiException ;

    public void connectSocialAccount(final SocialUserAuthResponse socialUserAuthResponse, Context context,
                                     final ValueConsumer completioner) throws ApiException ;


    /**
     * The property is identified only by its name; setUserProperty and removeUserProperty share
     * this shape.
     */
    public void setUserProperty(final User user, String propertyName, Context context,
                                final ValueConsumer completioner) throws ApiException;

    public void removeUserProperty(final User user, String propertyName, Context context,
                                final ValueConsumer completioner) throws ApiException;

    /**
     * page and size are boxed Integers, so callers can pass null; how null is treated is left to
     * the implementation.
     */
    public void fetchPage(final Integer page, final Integer size,
                          Context context,
                          final ValueConsumer completioner) throws ApiException;

    public void findUserByName(final String email,
                          Context context,
                          final ValueConsumer completioner) throws ApiException;

    public void saveUsers(final ArrayList<User> users,
                          Context context,
                          final ValueConsumer completioner) throws ApiException;

    public void removeUser(final String email,
                          Context context,
                          final ValueConsumer completioner) throws ApiException;

    /**
     * Takes two users to combine; which record remains is decided by the implementation, not by
     * this signature.
     */
    public void mergeUsers(final User user1,
                             final User user2,
                             Context context,
                             final ValueConsumer completioner)
            throws ApiException;

}
