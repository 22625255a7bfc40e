/*
 * Copies the view with id chat_container from the source into the activity's chatContainer field,
 * failing if the view is missing, and clears that field again on unbind.
 */
package com.melrator.stream.Playback;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class PlaybackActivity$$ViewBinder<T extends PlaybackActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chat_container, "field 'chatContainer'");
    target.chatContainer = finder.castView(view, R.id.chat_container, "field 'chatContainer'");
  }

  @Override public void unbind(T target) {
    target.chatContainer = null;
  }
}
