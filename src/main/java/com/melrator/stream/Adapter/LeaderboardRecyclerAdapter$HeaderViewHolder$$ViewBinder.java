/*
 * Connects a HeaderViewHolder to the twelve views of the leaderboard header. For each of the three
 * slots it looks up a layout, a photo, a username and a likes view by id in source, then stores
 * each one in the matching holder field. bind must run before any of those fields are read, and
 * unbind drops every reference again.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class LeaderboardRecyclerAdapter$HeaderViewHolder$$ViewBinder<T extends LeaderboardRecyclerAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up with findRequiredView, so binding fails if the layout lacks one of
   * these ids, and the error names the quoted field. castView then casts the found view to the
   * field's declared type: LinearLayout, ImageView or TextView. Nothing else is kept, so calling
   * bind again on another source just overwrites all twelve fields.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.leaderboard_layout_1, "field 'leaderboardLayout1'");
    target.leaderboardLayout1 = finder.castView(view, R.id.leaderboard_layout_1, "field 'leaderboardLayout1'");
    view = finder.findRequiredView(source, R.id.leaderboard_layout_2, "field 'leaderboardLayout2'");
    target.leaderboardLayout2 = finder.castView(view, R.id.leaderboard_layout_2, "field 'leaderboardLayout2'");
    view = finder.findRequiredView(source, R.id.leaderboard_layout_3, "field 'leaderboardLayout3'");
    target.leaderboardLayout3 = finder.castView(view, R.id.leaderboard_layout_3, "field 'leaderboardLayout3'");
    view = finder.findRequiredView(source, R.id.leaderboard_photo_1, "field 'leaderboardPhoto1'");
    target.leaderboardPhoto1 = finder.castView(view, R.id.leaderboard_photo_1, "field 'leaderboardPhoto1'");
    view = finder.findRequiredView(source, R.id.leaderboard_photo_2, "field 'leaderboardPhoto2'");
    target.leaderboardPhoto2 = finder.castView(view, R.id.leaderboard_photo_2, "field 'leaderboardPhoto2'");
    view = finder.findRequiredView(source, R.id.leaderboard_photo_3, "field 'leaderboardPhoto3'");
    target.leaderboardPhoto3 = finder.castView(view, R.id.leaderboard_photo_3, "field 'leaderboardPhoto3'");
    view = finder.findRequiredView(source, R.id.leaderboard_username_1, "field 'leaderboardUsername1'");
    target.leaderboardUsername1 = finder.castView(view, R.id.leaderboard_username_1, "field 'leaderboardUsername1'");
    view = finder.findRequiredView(source, R.id.leaderboard_username_2, "field 'leaderboardUsername2'");
    target.leaderboardUsername2 = finder.castView(view, R.id.leaderboard_username_2, "field 'leaderboardUsername2'");
    view = finder.findRequiredView(source, R.id.leaderboard_username_3, "field 'leaderboardUsername3'");
    target.leaderboardUsername3 = finder.castView(view, R.id.leaderboard_username_3, "field 'leaderboardUsername3'");
    view = finder.findRequiredView(source, R.id.leaderboard_likes_1, "field 'leaderboardLikes1'");
    target.leaderboardLikes1 = finder.castView(view, R.id.leaderboard_likes_1, "field 'leaderboardLikes1'");
    view = finder.findRequiredView(source, R.id.leaderboard_likes_2, "field 'leaderboardLikes2'");
    target.leaderboardLikes2 = finder.castView(view, R.id.leaderboard_likes_2, "field 'leaderboardLikes2'");
    view = finder.findRequiredView(source, R.id.leaderboard_likes_3, "field 'leaderboardLikes3'");
    target.leaderboardLikes3 = finder.castView(view, R.id.leaderboard_likes_3, "field 'leaderboardLikes3'");
  }

  /**
   * Sets every field assigned in bind back to null, so the holder no longer keeps the header's
   * views reachable once it is unbound.
   */
  @Override public void unbind(T target) {
    target.leaderboardLayout1 = null;
    target.leaderboardLayout2 = null;
    target.leaderboardLayout3 = null;
    target.leaderboardPhoto1 = null;
    target.leaderboardPhoto2 = null;
    target.leaderboardPhoto3 = null;
    target.leaderboardUsername1 = null;
    target.leaderboardUsername2 = null;
    target.leaderboardUsername3 = null;
    target.leaderboardLikes1 = null;
    target.leaderboardLikes2 = null;
    target.leaderboardLikes3 = null;
  }
}
