/*
 * Shows users in a ListView row layout with a subscribe toggle, an avatar that opens a profile
 * dialog and a row area that opens the full profile. getView reuses rows through
 * SubscribableRowHolder and sets the button on every bind: hidden for the session user or a
 * blocked user, a check icon with UnsubscribeClickListener when already subscribed, and a plus
 * icon with SubscribeClickListener otherwise. Each click listener swaps the icon at once, calls
 * UserApiImpl and passes a callback. On success the callback updates the list entry, the row if
 * its holder still shows that position, and the stored session user's subscribed-to count; on
 * failure it restores the icon. The adapter also implements ResultCallback, so a profile dialog
 * opened from an avatar reports subscription and block changes back by position.
 */
package com.melrator.stream.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.Profile.ProfileFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.callback2.ValueConsumer;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.parceler.Parcels;

/**
 * Custom adapter class for user lists with subscribe button
 */
public class SubscribableUserAdapter extends ArrayAdapter<User> implements ResultCallback {
    /**
     * One API client per adapter, shared by the subscribe and unsubscribe clicks of all rows.
     */
    private UserApiImpl apiService = new UserApiImpl();

    int layoutResource;
    AppCompatActivity context;
    /**
     * The same list passed to super; click callbacks and the ResultCallback methods change its
     * User flags in place.
     */
    List<User> users;

    /**
     * Assigned only in the constructor from AppPreferences.isUserLoggedIn, so a login after the
     * adapter is built does not change it; when false, button taps open the login/signup dialog.
     */
    private boolean subscriptionEnabled;

    /**
     * Constructor
     *
     * @param context       app context
     * @param resource      user row resource
     * @param items         list of Users
     */
    public SubscribableUserAdapter(AppCompatActivity context, int resource, List<User> items) {
        super(context, resource, items);

        layoutResource = resource;
        this.context = context;
        this.users = items;

        this.subscriptionEnabled = AppPreferences.isUserLoggedIn();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        SubscribableRowHolder holder;
        final User user = users.get(position);

        // A new row is inflated and its children looked up only when convertView is null; a reused
        // row already carries its holder as the plain tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, parent, false);

            holder = new SubscribableRowHolder();
            holder.usernameText = (TextView) row.findViewById(R.id.usernameView);
            holder.avatarImage = (ImageView) row.findViewById(R.id.avatar);
            holder.subscribeButton = (ImageButton) row.findViewById(R.id.subscribeView);
            holder.locationText = (TextView) row.findViewById(R.id.locationView);
            holder.clickArea = (LinearLayout) row.findViewById(R.id.click_to_profile);

            row.setTag(holder);
            row.setTag(R.id.usernameView, holder.usernameText);
            row.setTag(R.id.avatar, holder.avatarImage);
            row.setTag(R.id.subscribeView, holder.subscribeButton);
            row.setTag(R.id.locationView, holder.locationText);
            row.setTag(R.id.click_to_profile, holder.clickArea);
        } else {
            holder = (SubscribableRowHolder) row.getTag();
        }

        holder.subscribeButton.setSoundEffectsEnabled(false);

        // This check comes first, so the session user's own row and blocked users get no button
        // even if their subscribed flag is set; INVISIBLE keeps the button's space in the layout.
        if (user.getId().equalsIgnoreCase(AppPreferences.getUser().getId()) || user.getIsSessionUserBlocked()) {
            holder.subscribeButton.setVisibility(View.INVISIBLE);
        } else if (user.getIsSessionUserSubscribed() != null && user.getIsSessionUserSubscribed()) {
            {
                // Each branch sets visibility, icon and listener, because a reused row may still
                // carry another user's button state.
                holder.subscribeButton.setVisibility(View.VISIBLE);
                holder.subscribeButton.setImageResource(R.drawable.check_button_with_border);
                holder.subscribeButton.setOnClickListener(new UnsubscribeClickListener(user.getId(), holder));
            }
        } else {
            holder.subscribeButton.setVisibility(View.VISIBLE);
            holder.subscribeButton.setImageResource(R.drawable.plus_button);
            holder.subscribeButton.setOnClickListener(new SubscribeClickListener(user.getId(), holder));
        }

        ImageView image = holder.avatarImage;
        Picasso
                .with(context)
                .load(user.getProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(image);

        holder.usernameText.setText(user.getUsername());
        if (user.getLocation() != null && user.getLocation().length() > 0) {
            // rows are recycled, so a previously hidden location view has to be shown again
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(user.getLocation());
        } else {
            holder.locationText.setVisibility(View.GONE);
        }

        // toggle the profile dialog view to show when tapping the user image
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is read from the list at click time, and the position is registered so
                // onSubscriptionChanged or onBlockChanged update this row.
                ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(users.get(position));
                profileDialogFragment.setListener(SubscribableUserAdapter.this, position);
                profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
            }
        });

        // Every child view gets the row position as its tag; click listeners read the button's tag
        // at click time, and the callbacks compare it to tell whether the holder now shows another
        // row.
        holder.subscribeButton.setTag(position);
        holder.usernameText.setTag(position);
        holder.locationText.setTag(position);
        holder.avatarImage.setTag(position);
        holder.clickArea.setTag(position);

        // The listener captures this row's User, so the profile opened is the one bound here.
        holder.clickArea.setOnClickListener(new ProfileRowClickListener(user.getUsername(), user));
        return row;
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, int position, String userId) {
        // The position comes from the dialog registration, and the id check skips the update when
        // that slot now holds another user; notifyDataSetChanged redraws the rows so getView picks
        // the new button state.
        if (users.get(position).getId().equals(userId)) {
            users.get(position).setIsSessionUserSubscribed(subscribed);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBlockChanged(boolean blocked, int position, String userId) {
        // A blocked user's button turns INVISIBLE on the redraw that follows, via the first branch
        // in getView.
        if (users.get(position).getId().equals(userId)) {
            users.get(position).setIsSessionUserBlocked(blocked);
            notifyDataSetChanged();
        }
    }

    /**
     * Handles the unsubscribe response; it holds the user id, the position read at click time and
     * the holder that was tapped.
     */
    private class UnsubscribeCallback implements ValueConsumer<ApiBase> {
        private String userId;
        private int position;
        private SubscribableRowHolder holder;

        public UnsubscribeCallback(String userId, int position, SubscribableRowHolder holder) {
            this.userId = userId;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void accept(ApiBase result) {
            try {
                // castOrThrow returns the result as an UnsubscribeToUserResponse or throws
                // ApiException, which leads to the restore branch below.
                UnsubscribeToUserResponse unsubscribeToUserResponse =
                        (UnsubscribeToUserResponse) AuthResponseFactory.castOrThrow(
                                result,
                                UnsubscribeToUserResponse.class);
                // The bounds and id checks guard against the list shrinking or changing between
                // click and response; only a matching entry is marked unsubscribed.
                if (position < users.size() && users.get(position).getId().equals(userId)) {
                    users.get(position).setIsSessionUserSubscribed(false);
                    // The holder may have been reused for another row since the click, so the
                    // button changes only if its tag still equals the clicked position. Example:
                    // tap row 3, scroll so the holder shows row 10; the tag is 10, the button is
                    // left alone, and row 3 picks up the flag on its next getView.
                    if (Integer.valueOf(position).equals(holder.subscribeButton.getTag())) {
                        holder.subscribeButton.setVisibility(View.VISIBLE);
                        holder.subscribeButton.setImageResource(R.drawable.plus_button);
                        // A new SubscribeClickListener makes the next tap subscribe again.
                        holder.subscribeButton.setOnClickListener(new SubscribeClickListener(userId, holder));
                    }
                }
                Toast.makeText(SubscribableUserAdapter.this.context, R.string.unsubscribe_successful, Toast.LENGTH_SHORT).show();

                // Update the session user's subscription count
                User updatedUser = AppPreferences.getUser();
                // Only the subscribed-to count from the response's user is copied onto the stored
                // session user before it is saved.
                updatedUser.setSubscribedToCount(unsubscribeToUserResponse.getUser().getSubscribedToCount());
                AppPreferences.saveUser(updatedUser);
            } catch (ApiException e) {
                // Restores the check icon that the click handler swapped to plus before the
                // request.
                holder.subscribeButton.setImageResource(R.drawable.check_button_with_border);
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                Toast.makeText(SubscribableUserAdapter.this.context, R.string.unsubscribe_unsuccessful, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Click unsub to unsubscribe
     */
    public class UnsubscribeClickListener implements View.OnClickListener {
        private String userId;
        private SubscribableRowHolder holder;

        public UnsubscribeClickListener(String userId, SubscribableRowHolder holder) {
            this.userId = userId;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            if (subscriptionEnabled) {
                // The position is read from the button's tag at click time, so it is the row the
                // button shows now, not when the listener was made.
                int position = (Integer) view.getTag();
                try {
                    // The icon changes before the request as immediate feedback;
                    // UnsubscribeCallback keeps it or restores it.
                    holder.subscribeButton.setImageResource(R.drawable.plus_button);
                    apiService.unsubscribeFromUser(userId, context, new UnsubscribeCallback(userId, position, holder));
                } catch (ApiException ignored) {
                }
            } else {
                DialogHelper.showLoginSignupDialog(context);
            }
        }
    }

    /**
     * Handles the subscribe response with the same stale-row checks as UnsubscribeCallback,
     * marking the entry subscribed and switching the button to the check icon.
     */
    private class SubscribeCallback implements ValueConsumer<ApiBase> {
        private String userId;
        private int position;
        private SubscribableRowHolder holder;

        public SubscribeCallback(String userId, int position, SubscribableRowHolder holder) {
            this.userId = userId;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void accept(ApiBase result) {
            try {
                SubscribeToUserResponse subscribeToUserResponse =
                        (SubscribeToUserResponse) AuthResponseFactory.castOrThrow(
                                result,
                                SubscribeToUserResponse.class);
                if (position < users.size() && users.get(position).getId().equals(userId)) {
                    users.get(position).setIsSessionUserSubscribed(true);
                    if (Integer.valueOf(position).equals(holder.subscribeButton.getTag())) {
                        holder.subscribeButton.setVisibility(View.VISIBLE);
                        holder.subscribeButton.setImageResource(R.drawable.check_button_with_border);
                        holder.subscribeButton.setOnClickListener(new UnsubscribeClickListener(userId, holder));
                    }
                }
                Toast.makeText(SubscribableUserAdapter.this.context, R.string.subscribe_successful, Toast.LENGTH_SHORT).show();

                // Update the session user's subscription count
                User updatedUser = AppPreferences.getUser();
                updatedUser.setSubscribedToCount(subscribeToUserResponse.getUser().getSubscribedToCount());
                AppPreferences.saveUser(updatedUser);
            } catch (ApiException e) {
                // Restores the plus icon set before the request.
                holder.subscribeButton.setImageResource(R.drawable.plus_button);
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                Toast.makeText(SubscribableUserAdapter.this.context, R.string.subscribe_unsuccessful, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Click plus button to subscribe
     */
    public class SubscribeClickListener implements View.OnClickListener {
        private String userId;
        private SubscribableRowHolder holder;

        public SubscribeClickListener(String userId, SubscribableRowHolder holder) {
            this.userId = userId;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            if (subscriptionEnabled) {
                int position = (Integer) view.getTag();
                try {
                    // The check icon is shown before the request; SubscribeCallback keeps it or
                    // restores it.
                    holder.subscribeButton.setImageResource(R.drawable.check_button_with_border);
                    apiService.subscribeToUser(userId, context, new SubscribeCallback(userId, position, holder));
                } catch (ApiException ignored) {
                }
            } else {
                DialogHelper.showLoginSignupDialog(context);
            }
        }
    }

    /**
     * Click row area to go to profile
     */
    public class ProfileRowClickListener implements View.OnClickListener {
        String username;
        User user;

        public ProfileRowClickListener(String username, User user) {
            this.username = username;
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            ProfileFragment profileFragment = new ProfileFragment();
            Bundle args = new Bundle();
            // Compared by username: for the session user's own row no arguments are put, so the
            // fragment gets an empty bundle; any other user is wrapped with Parcels together with
            // tabIndicator 8.
            if (!user.getUsername().equals(AppPreferences.getUser().getUsername())) {
                args.putParcelable("user", Parcels.wrap(user));
                args.putInt("tabIndicator", 8);
            }
            profileFragment.setArguments(args);

            // add rather than replace puts the profile on top of the container, and the back stack
            // entry lets Back return to the list.
            FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, profileFragment);
            transaction.addToBackStack("ProfileFragment");
            transaction.commit();
        }
    }

    /**
     * Holder pattern
     */
    static class SubscribableRowHolder {
        /**
         * Filled once when getView inflates a row, then reused for every later bind of that row.
         */
        TextView usernameText;
        ImageView avatarImage;
        ImageButton subscribeButton;
        TextView locationText;
        LinearLayout clickArea;
    }

}
