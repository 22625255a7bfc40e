/*
 * Binds the interaction fragment's views. bind looks up each layout id in source through the
 * ButterKnife Finder, casts the view and assigns it to the field of the same role on the target
 * fragment. For the four clickable views it also attaches a listener that forwards taps to the
 * fragment's handler method. unbind clears the same fields again. The fragment can only use these
 * fields between bind and unbind.
 */
package com.melrator.stream.GoPro;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.Camera.ActionEditText;
import com.melrator.stream.R;
import com.melrator.stream.Views.CircularProgressView;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;

public class GoProInteractionFragment$$ViewBinder<T extends GoProInteractionFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails the whole bind if an id is missing from the inflated layout, and the
   * quoted text names the field in that error. The one view local is reused for every lookup, so
   * each listener must be attached right after its own lookup and cast.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chat_recycler, "field 'chatRecyclerView'");
    target.chatRecyclerView = finder.castView(view, R.id.chat_recycler, "field 'chatRecyclerView'");
    view = finder.findRequiredView(source, R.id.view_likes_container_listview, "field 'viewLikesContainerListView'");
    target.viewLikesContainerListView = finder.castView(view, R.id.view_likes_container_listview, "field 'viewLikesContainerListView'");
    view = finder.findRequiredView(source, R.id.viewers_text, "field 'viewersText'");
    target.viewersText = finder.castView(view, R.id.viewers_text, "field 'viewersText'");
    view = finder.findRequiredView(source, R.id.likes_text, "field 'likesText'");
    target.likesText = finder.castView(view, R.id.likes_text, "field 'likesText'");
    view = finder.findRequiredView(source, R.id.chat_edit_text, "field 'chatEditText'");
    target.chatEditText = finder.castView(view, R.id.chat_edit_text, "field 'chatEditText'");
    // This id is both a field and a click target, so the listener goes on the same view object
    // that was just stored in sendChat.
    view = finder.findRequiredView(source, R.id.submit_message, "field 'sendChat' and method 'postChat'");
    target.sendChat = finder.castView(view, R.id.submit_message, "field 'sendChat'");
    // ButterKnife's DebouncingOnClickListener swallows repeated taps that arrive in quick
    // succession, so one burst of taps produces a single postChat call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.postChat();
      }
    });
    view = finder.findRequiredView(source, R.id.send_loading, "field 'sendProgress'");
    target.sendProgress = finder.castView(view, R.id.send_loading, "field 'sendProgress'");
    view = finder.findRequiredView(source, R.id.button_chat_floating, "field 'chatButton' and method 'chatOnClick'");
    target.chatButton = finder.castView(view, R.id.button_chat_floating, "field 'chatButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.chatOnClick();
      }
    });
    view = finder.findRequiredView(source, R.id.chat_badge, "field 'chatBadgeView'");
    // chatBadgeView is declared as a plain View, so the found view is assigned with no cast.
    target.chatBadgeView = view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.timer_text, "field 'timerView'");
    target.timerView = finder.castView(view, R.id.timer_text, "field 'timerView'");
    view = finder.findRequiredView(source, R.id.button_share, "field 'buttonShare' and method 'shareOnClick'");
    target.buttonShare = finder.castView(view, R.id.button_share, "field 'buttonShare'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.shareOnClick();
      }
    });
    view = finder.findRequiredView(source, R.id.live_bar, "field 'liveBar' and method 'liveBarOnClick'");
    target.liveBar = finder.castView(view, R.id.live_bar, "field 'liveBar'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.liveBarOnClick();
      }
    });
    view = finder.findRequiredView(source, R.id.box_details, "field 'detailsBox'");
    target.detailsBox = finder.castView(view, R.id.box_details, "field 'detailsBox'");
    view = finder.findRequiredView(source, R.id.details_title, "field 'detailsTitle'");
    target.detailsTitle = finder.castView(view, R.id.details_title, "field 'detailsTitle'");
    view = finder.findRequiredView(source, R.id.details_likes, "field 'detailLikes'");
    target.detailLikes = finder.castView(view, R.id.details_likes, "field 'detailLikes'");
    view = finder.findRequiredView(source, R.id.watch_current, "field 'currentViewers'");
    target.currentViewers = finder.castView(view, R.id.watch_current, "field 'currentViewers'");
    view = finder.findRequiredView(source, R.id.watch_total, "field 'totalViewers'");
    target.totalViewers = finder.castView(view, R.id.watch_total, "field 'totalViewers'");
    view = finder.findRequiredView(source, R.id.details_location, "field 'location'");
    target.location = finder.castView(view, R.id.details_location, "field 'location'");
  }

  /**
   * Nulls exactly the fields that bind assigned, including the clickable ones. The click listeners
   * themselves stay attached to the views, which still hold references to the target.
   */
  @Override public void unbind(T target) {
    target.chatRecyclerView = null;
    target.viewLikesContainerListView = null;
    target.viewersText = null;
    target.likesText = null;
    target.chatEditText = null;
    target.sendChat = null;
    target.sendProgress = null;
    target.chatButton = null;
    target.chatBadgeView = null;
    target.drawerLayout = null;
    target.timerView = null;
    target.buttonShare = null;
    target.liveBar = null;
    target.detailsBox = null;
    target.detailsTitle = null;
    target.detailLikes = null;
    target.currentViewers = null;
    target.totalViewers = null;
    target.location = null;
  }
}
