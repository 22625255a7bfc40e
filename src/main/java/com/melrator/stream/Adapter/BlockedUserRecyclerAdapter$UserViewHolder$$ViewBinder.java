/*
 * Wires the five views of a blocked-user row into a UserViewHolder and clears them again. bind
 * looks up each id in source through the finder and casts the view to the field's type.
 * findRequiredView is given a description of the field, so a missing id fails with a message
 * naming that field. unbind sets every field back to null so the holder keeps no references to the
 * row's views.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class BlockedUserRecyclerAdapter$UserViewHolder$$ViewBinder<T extends BlockedUserRecyclerAdapter.UserViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.usernameView, "field 'username'");
        target.username = finder.castView(view, R.id.usernameView, "field 'username'");
        view = finder.findRequiredView(source, R.id.unblockView, "field 'unblock'");
        target.unblock = finder.castView(view, R.id.unblockView, "field 'unblock'");
        view = finder.findRequiredView(source, R.id.locationView, "field 'location'");
        target.location = finder.castView(view, R.id.locationView, "field 'location'");
        view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
        target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
        // The click_to_profile id fills the field named container, so the description string uses
        // the field name rather than the id.
        view = finder.findRequiredView(source, R.id.click_to_profile, "field 'container'");
        target.container = finder.castView(view, R.id.click_to_profile, "field 'container'");
    }

    @Override
    public void unbind(T target) {
        target.username = null;
        target.unblock = null;
        target.location = null;
        target.avatar = null;
        target.container = null;
    }
}
