/*
 * Shows a user list with an extra row at adapter position 0, built from a caller-supplied header
 * layout holding social network buttons, followed by one user_list row per user. Adapter positions
 * are shifted by one against the user list: onBindViewHolder reads users.get(position - 1), the
 * profile dialog and follow callback receive that data index, and onSubscriptionChanged and
 * onBlockChanged add 1 back before notifying. User rows work like the plain user adapter, while
 * header buttons pass a network code to onFindFriendsClicked on the FollowCallback.
 * setItemListener must be called before any row or button is tapped.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Views.ForegroundImageButton;
import com.melrator.stream.callback.FollowCallback;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Provides a method of showing a list of users and managing follow/unfollow actions
 * Also shows a header with social network buttons
 *
 */
public class UserRecyclerAdapterWithHeader extends RecyclerView.Adapter<UserRecyclerAdapterWithHeader.BaseViewHolder> implements ResultCallback {
    /**
     * Views of one user row, filled by ButterKnife.bind in the constructor.
     */
    public static class UserViewHolder extends BaseViewHolder {
        @Bind(R.id.usernameView)
        TextView username;
        @Bind(R.id.subscribeView)
        ForegroundImageButton subscribe;
        @Bind(R.id.locationView)
        TextView location;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.click_to_profile)
        LinearLayout container;
        @Bind(R.id.user_container)
        FrameLayout userContainer;
        public UserViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
    /**
     * Views of the header row: the social_layout container that setHeaderVisible shows or hides,
     * and the three network buttons.
     */
    public static class HeaderViewHolder extends BaseViewHolder {
        @Bind(R.id.social_layout)
        LinearLayout container;
        @Bind(R.id.facebook_circle)
        ImageView facebook;
        @Bind(R.id.twitter_circle)
        ImageView twitter;
        @Bind(R.id.google_circle)
        ImageView google;
        public HeaderViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }
    }

    private ArrayList<User> users;
    private FollowCallback itemListener;
    private AppCompatActivity context;
    /**
     * Read once at construction, so it reflects the login state when the adapter was built.
     */
    private boolean isLoggedIn;
    /**
     * Hides only the container inside the header row; the row itself still takes position 0 in the
     * count.
     */
    private boolean headerVisible = true;
    /**
     * Layout resource inflated for the header row; whether it is set decides if position 0 counts
     * as header through isHeaderPosition.
     */
    private Integer headerLayout;
    private long lastUpdateTime = 0;

    public UserRecyclerAdapterWithHeader(ArrayList<User> myDataset, AppCompatActivity context, Integer headerLayout) {
        this.users = myDataset;
        this.context = context;
        this.headerLayout = headerLayout;
        this.isLoggedIn = AppPreferences.isUserLoggedIn();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

        BaseViewHolder viewHolder;
        // View type 0 comes from getItemViewType only for the header position, so headerLayout is
        // set whenever this branch inflates it.
        if (viewType == 0) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(headerLayout, parent, false);
            viewHolder = new HeaderViewHolder(v);
        } else {
            // create a new view
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.user_list, parent, false);
            viewHolder = new UserViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        // Converts adapter position to user index: position 3 maps to users.get(2); for the header
        // at 0 the value is -1 and goes unused.
        final int correctedPosition = position - 1;
        if (!isHeaderPosition(position)) {
            final UserViewHolder userViewHolder = (UserViewHolder) holder;
            final User user = users.get(correctedPosition);
            userViewHolder.username.setText(user.getUsername());

            Picasso.with(context)
                    .load(user.getProfilePicUrl())
                    .placeholder(R.drawable.icon_profile_default)
                    .transform(new CircleTransform())
                    .into(userViewHolder.avatar);

            userViewHolder.subscribe.setSoundEffectsEnabled(false);

            // don't show subscribe button if the user is the same as the session user or if this user is blocked
            if (user.getId().equalsIgnoreCase(AppPreferences.getUser().getId()) || user.getIsSessionUserBlocked()) {
                userViewHolder.subscribe.setVisibility(View.GONE);
            } else {
                // A null flag is stored back as false so the follow click can negate it.
                if (user.getIsSessionUserSubscribed() != null && user.getIsSessionUserSubscribed()) {
                    userViewHolder.subscribe.setVisibility(View.VISIBLE);
                    userViewHolder.subscribe.setImageResource(R.drawable.check_button_with_border);
                } else {
                    user.setIsSessionUserSubscribed(false);
                    userViewHolder.subscribe.setVisibility(View.VISIBLE);
                    userViewHolder.subscribe.setImageResource(R.drawable.plus_button);
                }
            }
            // Location is hidden with GONE when null or empty.
            if(user.getLocation()!=null && user.getLocation().length()>0){
                userViewHolder.location.setVisibility(View.VISIBLE);
                userViewHolder.location.setText(user.getLocation());

            }else{
                userViewHolder.location.setVisibility(View.GONE);
            }
            userViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(user);
                    // The dialog gets the data index, not the adapter position. onSubscriptionChanged and
                    // onBlockChanged add the 1 back.
                    profileDialogFragment.setListener(UserRecyclerAdapterWithHeader.this, correctedPosition);
                    profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                }
            });

            // Row body taps pass straight to onFollowChanged with no login check.
            userViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onFollowChanged(user);
                }
            });

            userViewHolder.subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isLoggedIn) {
                        // The new state is the negated flag, and the position given is the data
                        // index, not the adapter position.
                        itemListener.onFollowResult(user, !user.getIsSessionUserSubscribed(), correctedPosition);
                    } else {
                        DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
                    }
                }
            });
        } else {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Set on every bind so a recycled header reflects the current headerVisible value.
            if (headerVisible) {
                headerViewHolder.container.setVisibility(View.VISIBLE);
            } else {
                headerViewHolder.container.setVisibility(View.GONE);
            }
            // Each social button passes its own fixed code to onFindFriendsClicked. Logged-out
            // users get the login prompt instead.
            headerViewHolder.facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoggedIn) {
                        itemListener.onFindFriendsClicked(4);
                    } else {
                        DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
                    }
                }
            });
            headerViewHolder.twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoggedIn) {
                        itemListener.onFindFriendsClicked(1);
                    } else {
                        DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
                    }
                }
            });
            headerViewHolder.google.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoggedIn) {
                        itemListener.onFindFriendsClicked(3);
                    } else {
                        DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
                    }
                }
            });

        }
    }

    /**
     * Swaps in a new list without notifying, so rows redraw only after a later notify call;
     * getItemCount still adds the header slot.
     */
    public void setUsers(ArrayList<User> dataset) {
        this.users = dataset;
    }

    public void setHeaderVisible(boolean show) {
        // Acts only when a header layout exists and the value changes; notifyDataSetChanged
        // rebinds the header so the container's visibility follows. Example: with the header
        // shown, setHeaderVisible(false) sets the flag and rebinds, and a second false call does
        // nothing.
        if (isHeaderPosition(0) && headerVisible != show) {
            headerVisible = show;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, int position, String userId) {
        // Update the corresponding user subscription / block information
        User u = users.get(position);
        // Logs the stored username next to the reported ID before the match check.
        Log.v("update", u.getUsername() + ", " + userId);
        // position is a data index; the user there is updated only if its ID matches, and the row
        // at position + 1 redraws either way, so index 2 redraws adapter row 3.
        if (u.getId().equals(userId)) {
            u.setIsSessionUserSubscribed(subscribed);
        }
        notifyItemChanged(position + 1);
    }

    @Override
    public void onBlockChanged(boolean blocked, int position, String userId) {
        // Update the corresponding user subscription / block information
        User u = users.get(position);
        Log.v("update", u.getUsername() + ", " + userId);
        // Same match rule as onSubscriptionChanged: only the block flag changes, and no completion
        // listener is notified here.
        if (u.getId().equals(userId)) {
            u.setIsSessionUserBlocked(blocked);
        }
        notifyItemChanged(position + 1);
    }

    public void setItemListener(FollowCallback listener) {
        this.itemListener = listener;
    }

    /**
     * Position 0 is the header only when a header layout was given; getItemViewType and
     * setHeaderVisible both rely on this.
     */
    public boolean isHeaderPosition(int position) {
        return headerLayout != null && position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Always one more than the user count: 5 users give 6 rows, with the extra slot at
        // position 0.
        return users.size() + 1;
    }
}
