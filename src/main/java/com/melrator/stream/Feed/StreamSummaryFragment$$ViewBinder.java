/*
 * Wires the view fields of StreamSummaryFragment to the views of an inflated layout and releases
 * them again. bind looks up each required view by id, casts it to the field's declared type and
 * stores it on the target. The profile picture view also gets a click listener that calls the
 * fragment's onProfilePicClicked. unbind sets the same fields back to null, so bind has to run
 * before any field is read, and no field may be used after unbind.
 */
package com.melrator.stream.Feed;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

/**
 * The bound on T lets bind and unbind write the package-visible fields of StreamSummaryFragment or
 * of any subclass.
 */
public class StreamSummaryFragment$$ViewBinder<T extends StreamSummaryFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when the id is absent from source and uses the quoted description to
   * name the field in the error, so every view here must exist in the layout; castView then casts
   * the view to the type of the field being assigned.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup and only carries each view from its lookup to its cast.
    View view;
    view = finder.findRequiredView(source, R.id.value_username, "field 'username'");
    target.username = finder.castView(view, R.id.value_username, "field 'username'");
    view = finder.findRequiredView(source, R.id.stream_viewers, "field 'viewers'");
    target.viewers = finder.castView(view, R.id.stream_viewers, "field 'viewers'");
    view = finder.findRequiredView(source, R.id.stream_likes, "field 'likes'");
    target.likes = finder.castView(view, R.id.stream_likes, "field 'likes'");
    view = finder.findRequiredView(source, R.id.stream_time, "field 'time'");
    target.time = finder.castView(view, R.id.stream_time, "field 'time'");
    view = finder.findRequiredView(source, R.id.location_tv, "field 'locationTV'");
    target.locationTV = finder.castView(view, R.id.location_tv, "field 'locationTV'");
    // The description names both the field and the click method because a missing profile_pic view
    // breaks both of them.
    view = finder.findRequiredView(source, R.id.profile_pic, "field 'profilePic' and method 'onProfilePicClicked'");
    target.profilePic = finder.castView(view, R.id.profile_pic, "field 'profilePic'");
    // The debouncing listener collapses rapid repeated taps into a single doClick, so a double tap
    // does not open two profile dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onProfilePicClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pullDownImage, "field 'pullDownImage'");
    target.pullDownImage = finder.castView(view, R.id.pullDownImage, "field 'pullDownImage'");
    view = finder.findRequiredView(source, R.id.background_blur, "field 'backgroundBlur'");
    target.backgroundBlur = finder.castView(view, R.id.background_blur, "field 'backgroundBlur'");
    view = finder.findRequiredView(source, R.id.loc_not_available, "field 'locNotAvailable'");
    target.locNotAvailable = finder.castView(view, R.id.loc_not_available, "field 'locNotAvailable'");
    view = finder.findRequiredView(source, R.id.no_likes_text, "field 'noLikes'");
    target.noLikes = finder.castView(view, R.id.no_likes_text, "field 'noLikes'");
    view = finder.findRequiredView(source, R.id.loading_likes, "field 'loadingLikes'");
    target.loadingLikes = finder.castView(view, R.id.loading_likes, "field 'loadingLikes'");
    view = finder.findRequiredView(source, R.id.info_layout, "field 'infoLayout'");
    target.infoLayout = finder.castView(view, R.id.info_layout, "field 'infoLayout'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.likes_recycler_view, "field 'likesRecyclerView'");
    target.likesRecyclerView = finder.castView(view, R.id.likes_recycler_view, "field 'likesRecyclerView'");
    view = finder.findRequiredView(source, R.id.value_title, "field 'title'");
    target.title = finder.castView(view, R.id.value_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.verified_badge, "field 'verifiedBadge'");
    target.verifiedBadge = finder.castView(view, R.id.verified_badge, "field 'verifiedBadge'");
    view = finder.findRequiredView(source, R.id.profile_data, "field 'profileData'");
    target.profileData = finder.castView(view, R.id.profile_data, "field 'profileData'");
  }

  /**
   * Clears all seventeen fields assigned in bind and drops the fragment's references to the views;
   * the click listener stays attached to the profile_pic view itself.
   */
  @Override public void unbind(T target) {
    target.username = null;
    target.viewers = null;
    target.likes = null;
    target.time = null;
    target.locationTV = null;
    target.profilePic = null;
    target.pullDownImage = null;
    target.backgroundBlur = null;
    target.locNotAvailable = null;
    target.noLikes = null;
    target.loadingLikes = null;
    target.infoLayout = null;
    target.toolbar = null;
    target.likesRecyclerView = null;
    target.title = null;
    target.verifiedBadge = null;
    target.profileData = null;
  }
}
