/*
 * Shows a list of blocked users, one row per User, with name, round avatar, optional location and
 * an unblock button. onCreateViewHolder inflates the same row layout for every position, and
 * onBindViewHolder fills it from the user at that index. A tap on unblock is handed, with the user
 * and its position, to the UserActionListener set through setUnblockListener; nothing happens if
 * none was set.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.callback.FollowCallback;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.callback.UserActionListener;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BlockedUserRecyclerAdapter extends RecyclerView.Adapter<BlockedUserRecyclerAdapter.BaseViewHolder> implements ResultCallback {

    private ArrayList<User> users;
    private AppCompatActivity context;
    private FollowCallback blockListener;
    private UserActionListener unblockListener;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show up once the
     * RecyclerView is told to refresh; getItemCount reads its size each time.
     */
    public BlockedUserRecyclerAdapter(ArrayList<User> myDataset, AppCompatActivity context) {
        this.users = myDataset;
        this.context = context;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        BaseViewHolder vh;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.blocked_user_list, parent, false);
        vh = new UserViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only ever makes UserViewHolder instances.
        final UserViewHolder userViewHolder = (UserViewHolder) holder;
        final User user = users.get(position);
        userViewHolder.username.setText(user.getUsername());

        //Set Avatar
        Picasso.with(context).load(user.getProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(((UserViewHolder) holder).avatar);

        // The listener captures user and position as they were at bind time; a rebind after the
        // list changes installs a new listener with the new values.
        userViewHolder.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unblockListener != null) {
                    unblockListener.onUserAction(user, position);
                }
            }
        });

        // Location is hidden with GONE when it is null or empty, so it takes no space. VISIBLE is
        // set explicitly in the other branch because a recycled row may have been hidden on an
        // earlier bind.
        if (user.getLocation()!= null && user.getLocation().length()>0 ){
            userViewHolder.location.setVisibility(View.VISIBLE);
            userViewHolder.location.setText(user.getLocation());
        }
        else {
            userViewHolder.location.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, final int position, String userId) {
    }

    @Override
    public void onBlockChanged(boolean blocked, int position, String userId) {

    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }
    }

    public static class UserViewHolder extends BaseViewHolder {
        @Bind(R.id.usernameView)
        TextView username;
        @Bind(R.id.unblockView)
        Button unblock;
        @Bind(R.id.locationView)
        TextView location;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.click_to_profile)
        LinearLayout container;

        public UserViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    public void setBlockListener(FollowCallback listener) {
        blockListener = listener;
    }

    public void setUnblockListener(UserActionListener listener) {
        unblockListener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
