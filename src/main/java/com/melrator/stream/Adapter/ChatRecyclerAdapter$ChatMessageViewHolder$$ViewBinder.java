/*
 * Fills a chat row's ChatMessageViewHolder fields from whichever chat layout the row was inflated
 * from, and nulls them all on unbind. Five views are looked up as required, so every chat layout
 * must contain message_box, avatar, chat_username, chat_message and message_time, or binding fails
 * with the named field.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class ChatRecyclerAdapter$ChatMessageViewHolder$$ViewBinder<T extends ChatRecyclerAdapter.ChatMessageViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // close_drawer is looked up as optional: layouts without it leave closeNavDrawer null,
        // which onBindViewHolder checks before attaching its click listener.
        view = finder.findOptionalView(source, R.id.close_drawer, null);
        target.closeNavDrawer = view;
        view = finder.findRequiredView(source, R.id.message_box, "field 'chatContainer'");
        target.chatContainer = finder.castView(view, R.id.message_box, "field 'chatContainer'");
        view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
        target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
        view = finder.findRequiredView(source, R.id.chat_username, "field 'username'");
        target.username = finder.castView(view, R.id.chat_username, "field 'username'");
        view = finder.findRequiredView(source, R.id.chat_message, "field 'message'");
        target.message = finder.castView(view, R.id.chat_message, "field 'message'");
        view = finder.findRequiredView(source, R.id.message_time, "field 'duration'");
        target.duration = finder.castView(view, R.id.message_time, "field 'duration'");
    }

    @Override
    public void unbind(T target) {
        target.closeNavDrawer = null;
        target.chatContainer = null;
        target.avatar = null;
        target.username = null;
        target.message = null;
        target.duration = null;
    }
}
