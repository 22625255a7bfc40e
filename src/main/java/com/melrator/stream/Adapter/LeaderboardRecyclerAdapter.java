/*
 * Feeds a RecyclerView with a ranked list of users. For leaderboard types 0 and 1, the first three
 * users share one header item and the rest follow as rows; for type 2, every user gets its own
 * row. getItemCount, getItemViewType and getHeaderOffset map adapter positions to indexes in
 * users, and onBindViewHolder fills each holder from that index. Profile dialogs report changes
 * through onSubscriptionChanged or onBlockChanged with a users index, which is mapped back to an
 * adapter position and rebound. Row and subscribe taps go to the FollowCallback, so setListener
 * must be called before any such tap.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.BaseViewHolder> implements ResultCallback {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int LEADERBOARD_HEADER = 0;
    private static final int LEADERBOARD_STANDARD = 1;
    private static final int LEADERBOARD_FOLLOWERS = 2;
    private static final int LEADERBOARD_LIKES = 3;

    private AppCompatActivity activity;
    private ArrayList<User> users;
    private FollowCallback listener;
    private boolean enabled = true;
    /**
     * Read once in the constructor, so a login or logout after construction does not change how
     * subscribe taps behave for this adapter.
     */
    private boolean canToggleSubscription;
    private long lastUpdated = 0;
    // 0 and 1 show the top three in a header (1 also shows like counts), 2 has no header
    public int leaderboardType;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up on the
     * next bind once the adapter is notified.
     */
    public LeaderboardRecyclerAdapter(ArrayList<User> myDataset, AppCompatActivity context, int leaderboardType) {
        users = myDataset;
        activity = context;
        this.leaderboardType = leaderboardType;
        canToggleSubscription = AppPreferences.isUserLoggedIn();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;

        // Followers and likes rows inflate the same rank_user_list layout; they differ only in how
        // onBindViewHolder treats totalLikes. Any unknown view type falls through to
        // standard_user_list.
        switch(viewType) {
            case LeaderboardRecyclerAdapter.LEADERBOARD_HEADER:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_leaderboard, parent, false);
                viewHolder = new HeaderViewHolder(headerView);
                break;
            case LeaderboardRecyclerAdapter.LEADERBOARD_FOLLOWERS:
                View rankUserView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rank_user_list, parent, false);
                viewHolder = new UserViewHolder(rankUserView);
                break;
            case LeaderboardRecyclerAdapter.LEADERBOARD_LIKES:
                View rankStatUserView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rank_user_list, parent, false);
                viewHolder = new UserViewHolder(rankStatUserView);
                break;
            default:
                View standardUserView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.standard_user_list, parent, false);
                viewHolder = new UserViewHolder(standardUserView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        if (holder.getItemViewType() == LEADERBOARD_HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            // Slot one has no reset branch because the header only exists when users is non-empty;
            // getItemCount returns 0 for an empty list.
            if (users.size() > 0) {
                final User leader1 = users.get(0);
                Picasso.with(activity).load(leader1.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(headerViewHolder.leaderboardPhoto1);
                headerViewHolder.leaderboardUsername1.setText(leader1.getUsername());
                if (leaderboardType == 1) {
                    // Formats with US grouping regardless of device locale, so a count of 12345 is
                    // shown as "12,345".
                    headerViewHolder.leaderboardLikes1.setText(NumberFormat.getNumberInstance(Locale.US).format(leader1.getTotalLikeCount()));
                    headerViewHolder.leaderboardLikes1.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.leaderboardLikes1.setVisibility(View.GONE);
                }

                headerViewHolder.leaderboardLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(leader1);
                        // The index passed is the user's index in users. onSubscriptionChanged and onBlockChanged
                        // use it to find the user again.
                        profileDialogFragment.setListener(LeaderboardRecyclerAdapter.this, 0);
                        profileDialogFragment.show(LeaderboardRecyclerAdapter.this.activity.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
            }

            if (users.size() > 1) {
                final User leader2 = users.get(1);
                Picasso.with(activity).load(leader2.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(headerViewHolder.leaderboardPhoto2);
                headerViewHolder.leaderboardUsername2.setText(leader2.getUsername());
                if (leaderboardType == 1) {
                    headerViewHolder.leaderboardLikes2.setText(NumberFormat.getNumberInstance(Locale.US).format(leader2.getTotalLikeCount()));
                    headerViewHolder.leaderboardLikes2.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.leaderboardLikes2.setVisibility(View.GONE);
                }

                headerViewHolder.leaderboardLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(leader2);
                        profileDialogFragment.setListener(LeaderboardRecyclerAdapter.this, 1);
                        profileDialogFragment.show(LeaderboardRecyclerAdapter.this.activity.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
            } else {
                // A recycled header may still have a load pending from an earlier bind. Cancelling
                // it stops that image from landing later over the default. Name, likes and click
                // handler are cleared too, so no stale user remains in this slot when the list has
                // fewer than two users.
                Picasso.with(activity).cancelRequest(headerViewHolder.leaderboardPhoto2);
                headerViewHolder.leaderboardPhoto2.setImageResource(R.drawable.icon_profile_default);
                headerViewHolder.leaderboardUsername2.setText("");
                headerViewHolder.leaderboardLikes2.setVisibility(View.GONE);
                headerViewHolder.leaderboardLayout2.setOnClickListener(null);
            }

            if (users.size() > 2) {
                final User leader3 = users.get(2);
                Picasso.with(activity).load(leader3.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(headerViewHolder.leaderboardPhoto3);
                headerViewHolder.leaderboardUsername3.setText(leader3.getUsername());
                if (leaderboardType == 1) {
                    headerViewHolder.leaderboardLikes3.setText(NumberFormat.getNumberInstance(Locale.US).format(leader3.getTotalLikeCount()));
                    headerViewHolder.leaderboardLikes3.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.leaderboardLikes3.setVisibility(View.GONE);
                }

                headerViewHolder.leaderboardLayout3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(leader3);
                        profileDialogFragment.setListener(LeaderboardRecyclerAdapter.this, 2);
                        profileDialogFragment.show(LeaderboardRecyclerAdapter.this.activity.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
            } else {
                // Same reset as slot two, applied when there are fewer than three users.
                Picasso.with(activity).cancelRequest(headerViewHolder.leaderboardPhoto3);
                headerViewHolder.leaderboardPhoto3.setImageResource(R.drawable.icon_profile_default);
                headerViewHolder.leaderboardUsername3.setText("");
                headerViewHolder.leaderboardLikes3.setVisibility(View.GONE);
                headerViewHolder.leaderboardLayout3.setOnClickListener(null);
            }
        } else {
            //Get Corrected List Index
            final int correctedPosition = position + getHeaderOffset();
            UserViewHolder userViewHolder = (UserViewHolder) holder;

            // Adapter positions after the header are shifted past the three header users. With a
            // header, the offset is 2, so position 1 reads users[3] (fourth place); for type 2,
            // the offset is 0 and position equals index.
            final User user = users.get(correctedPosition);
            userViewHolder.username.setText(user.getUsername());
            Picasso.with(activity).load(user.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(userViewHolder.avatar);

            if (user.getLocation() != null && user.getLocation().length() > 0) {
                userViewHolder.location.setVisibility(View.VISIBLE);
                userViewHolder.location.setText(user.getLocation());
            } else {
                userViewHolder.location.setVisibility(View.GONE);
            }

            userViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(user);
                    // correctedPosition is the index in users, which is what the two callbacks
                    // expect back.
                    profileDialogFragment.setListener(LeaderboardRecyclerAdapter.this, correctedPosition);
                    profileDialogFragment.show(LeaderboardRecyclerAdapter.this.activity.getSupportFragmentManager(), "profileDialogFragment");
                }
            });

            userViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Throws if setListener was never called, since listener starts out null.
                    listener.onFollowChanged(user);
                }
            });

            if (userViewHolder.subscribe != null) {
                userViewHolder.subscribe.setSoundEffectsEnabled(false);
                // Hidden for the session user's own row and when the session user is blocked by
                // this user. INVISIBLE rather than GONE keeps the row's layout unchanged, and an
                // invisible button takes no taps.
                if (!user.getId().equalsIgnoreCase(AppPreferences.getUser().getId()) && ! user.getIsSessionUserBlocked()) {
                    if (user.getIsSessionUserSubscribed() != null && user.getIsSessionUserSubscribed()) {
                        userViewHolder.subscribe.setVisibility(View.VISIBLE);
                        userViewHolder.subscribe.setImageResource(R.drawable.check_button_with_border);
                    } else {
                        // Turns a null subscription flag into false, so the click handler below
                        // can negate it without unboxing null.
                        user.setIsSessionUserSubscribed(false);
                        userViewHolder.subscribe.setVisibility(View.VISIBLE);
                        userViewHolder.subscribe.setImageResource(R.drawable.plus_button);
                    }
                } else {
                    userViewHolder.subscribe.setVisibility(View.INVISIBLE);
                }

                userViewHolder.subscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canToggleSubscription) {
                            // Asks for the opposite of the current state. The icon only changes
                            // when onSubscriptionChanged reports back and the row is rebound.
                            listener.onFollowResult(user, !user.getIsSessionUserSubscribed(), correctedPosition);
                        } else {
                            DialogHelper.showLoginSignupDialog((AppCompatActivity)activity);
                        }
                    }
                });
            }

            if (userViewHolder.rank != null) {
                // Rank is the 1-based position in users: with a header, position 1 gives "#4"; for
                // type 2, position 0 gives "#1".
                userViewHolder.rank.setText("#" + (position + LeaderboardRecyclerAdapter.this.getHeaderOffset() + 1));
            }

            if (userViewHolder.totalLikes != null) {
                // Only likes rows show the count. Other row types hide the view; each type has its
                // own holders, so a hidden view is never reused in a likes row.
                if (userViewHolder.getItemViewType() == LEADERBOARD_LIKES) {
                    userViewHolder.totalLikes.setText(NumberFormat.getNumberInstance(Locale.US).format(user.getTotalLikeCount()));
                } else {
                    userViewHolder.totalLikes.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, int position, String userId) {
        User user = users.get(position);
        Log.v("update", user.getUsername() + ", " + userId);
        if (user.getId().equals(userId)) {
            user.setIsSessionUserSubscribed(subscribed);
        }
        int changePosition = position - getHeaderOffset();
        if (changePosition < 0) {
            changePosition = 0;
        }

        notifyItemChanged(changePosition);
    }

    @Override
    public void onBlockChanged(boolean blocked, int position, String userId) {
        User user = users.get(position);
        Log.v("update", user.getUsername() + ", " + userId);
        if (user.getId().equals(userId)) {
            user.setIsSessionUserBlocked(blocked);
        }
        int changePosition = position - getHeaderOffset();
        if (changePosition < 0) {
            changePosition = 0;
        }

        notifyItemChanged(changePosition);
    }

    public void setListener(FollowCallback listener) {
        this.listener = listener;
    }

    /**
     * Only position 0 can be the header, and only for types other than 2.
     */
    public boolean isHeaderPosition(int position) {
        return position == 0 && leaderboardType != 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return LEADERBOARD_HEADER;
        } else if (leaderboardType == 1) {
            return LEADERBOARD_LIKES;
        } else if (leaderboardType == 0) {
            return LEADERBOARD_FOLLOWERS;
        } else {
            return LEADERBOARD_STANDARD;
        }
    }

    @Override
    public int getItemCount() {
        // Determine if there is a header and update list size accordingly
        if (leaderboardType == 2) {
            return users.size();
        } else {
            // With a header, one item stands for the first three users. For example, 5 users give
            // 3 items (header, fourth place, fifth place), 1 or 2 users give just the header, and
            // 0 users give nothing.
            return users.size() >= 3 ? users.size() - 2 : (users.size() > 0 ? 1 : 0);
        }
    }

    private int getHeaderOffset() {
        // The offset is 2 because the header holds three users while taking one position, so every
        // later row skips two extra users.
        return isHeaderPosition(0) ? 2 : 0;
    }

    public void setLeaderboardType(int leaderboardType) {
        // Only changes the field; header presence, view types and item count change once the
        // caller notifies the adapter.
        this.leaderboardType = leaderboardType;
    }

    // Provide a reference to the views for each data item
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }
    }

    public static class HeaderViewHolder extends BaseViewHolder {
        @Bind(R.id.leaderboard_layout_1) LinearLayout leaderboardLayout1;
        @Bind(R.id.leaderboard_layout_2) LinearLayout leaderboardLayout2;
        @Bind(R.id.leaderboard_layout_3) LinearLayout leaderboardLayout3;
        @Bind(R.id.leaderboard_photo_1) ImageView leaderboardPhoto1;
        @Bind(R.id.leaderboard_photo_2) ImageView leaderboardPhoto2;
        @Bind(R.id.leaderboard_photo_3) ImageView leaderboardPhoto3;
        @Bind(R.id.leaderboard_username_1) TextView leaderboardUsername1;
        @Bind(R.id.leaderboard_username_2) TextView leaderboardUsername2;
        @Bind(R.id.leaderboard_username_3) TextView leaderboardUsername3;
        @Bind(R.id.leaderboard_likes_1) TextView leaderboardLikes1;
        @Bind(R.id.leaderboard_likes_2) TextView leaderboardLikes2;
        @Bind(R.id.leaderboard_likes_3) TextView leaderboardLikes3;

        public HeaderViewHolder(View v) {
            super(v);
            // Fills the annotated fields from v at once, so onBindViewHolder can use them
            // directly.
            ButterKnife.bind(this, v);
        }
    }

    public static class UserViewHolder extends BaseViewHolder {
        @Bind(R.id.user_container) RelativeLayout container;
        @Bind(R.id.usernameView) TextView username;
        @Bind(R.id.locationView) TextView location;
        @Bind(R.id.avatar) ImageView avatar;
        @Bind(R.id.subscribeView) ForegroundImageButton subscribe;
        @Bind(R.id.rank) TextView rank;
        @Bind(R.id.likes) TextView totalLikes;

        public UserViewHolder(View v) {
            super(v);
            // rank and totalLikes may remain null here if the inflated layout lacks those ids.
            ButterKnife.bind(this, v);
        }
    }

}
