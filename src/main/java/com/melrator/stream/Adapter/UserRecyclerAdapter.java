/*
 * Shows a list of users in a RecyclerView, one user_list row per user, with avatar, name, optional
 * location and a follow toggle. onBindViewHolder fills each row from the User at that position and
 * wires three clicks. The avatar opens a profile dialog that reports back through the
 * ResultCallback methods, while the row body and the follow button go to the FollowCallback set by
 * setItemListener. The adapter shares the caller's user list, changes its subscription and block
 * flags in place, then calls notifyItemChanged so the row redraws. setItemListener must be called
 * before any row or follow button is tapped.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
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
import com.melrator.stream.callback.CompletionCallback;
import com.melrator.stream.callback.FollowCallback;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Provides a method of showing a list of users and managing follow/unfollow actions
 */
public class UserRecyclerAdapter extends RecyclerView.Adapter<UserRecyclerAdapter.BaseViewHolder> implements ResultCallback {
    /**
     * Holds one user row's views; ButterKnife.bind in the constructor fills the annotated fields
     * from the row layout by ID.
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
     * Common holder type the adapter is declared with; onBindViewHolder casts it back to
     * UserViewHolder, which is the only type onCreateViewHolder makes.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }
    }

    private ArrayList<User> users;
    private FollowCallback itemListener;
    private CompletionCallback subscriptionListener;
    private AppCompatActivity context;
    /**
     * Read once in the constructor, so a login or logout after the adapter is built does not
     * change how the follow button reacts.
     */
    private boolean isLoggedIn;

    /**
     * When true, rows whose user reports getIsSessionUserBlocked() as true are collapsed to zero
     * height instead of shown.
     */
    private boolean hideWhenBlocked = false;


    public UserRecyclerAdapter(ArrayList<User> myDataset, AppCompatActivity context, boolean hideWhenBlocked) {
        this.users = myDataset;
        this.context = context;
        this.hideWhenBlocked = hideWhenBlocked;
        this.isLoggedIn = AppPreferences.isUserLoggedIn();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        // create a new view
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_list, parent, false);

        BaseViewHolder vh = new UserViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        final UserViewHolder userViewHolder = (UserViewHolder) holder;
        final User user = users.get(position);

        // Rows are recycled, so a row collapsed for a blocked user keeps height 0; the else branch
        // restores WRAP_CONTENT when the same holder later shows a visible user.
        if (this.hideWhenBlocked && user.getIsSessionUserBlocked()) {
            userViewHolder.userContainer.getLayoutParams().height = 0;
            userViewHolder.userContainer.requestLayout();
        } else if (userViewHolder.userContainer.getLayoutParams().height == 0) {
            userViewHolder.userContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
            userViewHolder.userContainer.requestLayout();
        }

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
            // A null subscription flag counts as not subscribed and is written back as false, so
            // the follow click handler can negate it.
            if (user.getIsSessionUserSubscribed() != null && user.getIsSessionUserSubscribed()) {
                userViewHolder.subscribe.setVisibility(View.VISIBLE);
                userViewHolder.subscribe.setImageResource(R.drawable.check_button_with_border);
            } else {
                user.setIsSessionUserSubscribed(false);
                userViewHolder.subscribe.setVisibility(View.VISIBLE);
                userViewHolder.subscribe.setImageResource(R.drawable.plus_button);
            }
        }
        // Location shows only when it is non-null and non-empty; otherwise the view is GONE so it
        // takes no space.
        if(user.getLocation()!=null && user.getLocation().length()>0){
            userViewHolder.location.setVisibility(View.VISIBLE);
            userViewHolder.location.setText(user.getLocation());

        }else{
            userViewHolder.location.setVisibility(View.GONE);
        }
        // The position is captured at bind time and given to the dialog, which reports results to
        // onSubscriptionChanged or onBlockChanged with that same index.
        userViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(user);
                profileDialogFragment.setListener(UserRecyclerAdapter.this, position);
                profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
            }
        });


        // Tapping the row body hands the user to onFollowChanged; no login check is made here,
        // unlike the follow button.
        userViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemListener.onFollowChanged(user);
            }
        });

        userViewHolder.subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the requested new state, the negation of the current flag, with the row
                // position; for a subscribed user this asks for false. This method itself leaves
                // the user's flag unchanged.
                if (isLoggedIn) {
                    itemListener.onFollowResult(user, !user.getIsSessionUserSubscribed(), position);
                } else {
                    DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
                }
            }
        });
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, int position, String userId) {
        // position is the index captured at bind time; the flag is updated only if the user there
        // still has the reported ID, but the row is redrawn either way.
        User u = users.get(position);
        if (u.getId().equals(userId)) {
            u.setIsSessionUserSubscribed(subscribed);
        }
        notifyItemChanged(position);
    }

    @Override
    public void onBlockChanged(boolean blocked, int position, String userId) {
        // Update the corresponding user subscription / block information
        User u = users.get(position);
        if (u.getId().equals(userId)) {
            u.setIsSessionUserBlocked(blocked);
        }
        notifyItemChanged(position);
        // Only block changes notify the completion listener, and only when one has been set.
        if (subscriptionListener != null) {
            subscriptionListener.onComplete();
        }
    }

    public void setItemListener(FollowCallback listener) {
        this.itemListener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setSubscriptionListener(CompletionCallback subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }
}
