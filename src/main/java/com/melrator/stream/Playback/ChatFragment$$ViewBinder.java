/*
 * Butter Knife binder for ChatFragment: bind finds the required chat_recycler view in the source
 * and assigns it, cast, to chatRecyclerView; unbind clears that field back to null.
 */
package com.melrator.stream.Playback;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

// Generated code from Butter Knife. Do not modify!
public class ChatFragment$$ViewBinder<T extends com.melrator.stream.Playback.ChatFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field description is the text Butter Knife reports if the required view is
    // absent.
    view = finder.findRequiredView(source, R.id.chat_recycler, "field 'chatRecyclerView'");
    target.chatRecyclerView = finder.castView(view, R.id.chat_recycler, "field 'chatRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.chatRecyclerView = null;
  }
}
