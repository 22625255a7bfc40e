/*
 * Shows a list of users as rows with a username, a circular avatar and a subscribe/unsubscribe
 * toggle button. getView reuses rows through a ViewHolder and picks the button's drawable and
 * listener from each user's subscribed flag or from subscribedUserIds; tapping the avatar opens a
 * profile dialog. The click listeners switch the drawable first, then call UserApiImpl with a
 * callback. That callback either confirms the change (updating the User, the shared id list, the
 * button if it still shows the same position, and the stored session user's subscribed-to count)
 * or switches the drawable back. The profile dialog reports changes through the ResultCallback
 * methods, which update the user and redraw the list.
 */
package com.melrator.stream.Adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.callback2.ValueConsumer;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

public class UserListAdapter2 extends ArrayAdapter<User> implements ResultCallback {
    List<User> users;
    /**
     * Ids the session user is subscribed to, checked alongside each user's flag in getView. A
     * successful subscribe adds to this list and a successful unsubscribe removes from it, so the
     * list object passed in by the caller is changed in place.
     */
    List<String> subscribedUserIds;
    AppCompatActivity context;
    int layoutResource;
    /**
     * Read once in the constructor, so a login that happens later is not seen by this adapter
     * instance.
     */
    private boolean loggedIn;
    private UserApiImpl subscriptionClient = new UserApiImpl();

    public UserListAdapter2(AppCompatActivity context, int layoutResource, List<User> users,
                            List<String> subscribedUserIds) {
        super(context, layoutResource, users);
        this.layoutResource = layoutResource;
        this.context = context;
        this.users = users;
        this.subscribedUserIds = subscribedUserIds;
        loggedIn = AppPreferences.isUserLoggedIn();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final User user = users.get(position);
        // A null flag is set to false so that unboxing it in the subscribe check below cannot
        // throw a NullPointerException.
        if (user.getIsSessionUserSubscribed() == null){
            user.setIsSessionUserSubscribed(false);
        }
        final ViewHolder holder;
        // A new row is inflated only when no recycled row is given; the holder is kept in the
        // row's tag so reused rows skip the findViewById lookups.
        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResource, parent, false);

            holder = new ViewHolder();
            holder.usernameView = (TextView) row.findViewById(R.id.usernameView);
            holder.avatarView = (ImageView) row.findViewById(R.id.avatar);
            holder.subscribeButton = (Button) row.findViewById(R.id.subscribeView);
            row.setTag(holder);
            row.setTag(R.id.usernameView, holder.usernameView);
            row.setTag(R.id.avatar, holder.avatarView);
            row.setTag(R.id.subscribeView, holder.subscribeButton);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Turns off the click sound for the toggle button.
        holder.subscribeButton.setSoundEffectsEnabled(false);

        // The session user gets no subscribe button on their own row
        if (user.getId().equalsIgnoreCase(AppPreferences.getUser().getId())){
            holder.subscribeButton.setVisibility(View.INVISIBLE);
        } else {
            // Either source counts as subscribed: for example, a flag of false with the id present
            // in subscribedUserIds still gets the check drawable and an unsubscribe listener. The
            // listener is set again on every bind because a recycled row still carries the
            // previous user's listener.
            if (user.getIsSessionUserSubscribed() || subscribedUserIds.contains(user.getId())){
                holder.subscribeButton.setVisibility(View.VISIBLE);
                holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.check_button_with_border));
                holder.subscribeButton.setOnClickListener(new UnsubscribeClickListener(user.getId(), holder));
            } else {
                holder.subscribeButton.setVisibility(View.VISIBLE);
                holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.plus_button));
                holder.subscribeButton.setOnClickListener(new SubscribeClickListener(user.getId(), holder));
            }
        }


        ImageView image = holder.avatarView;
        // Picasso shows the default profile icon until the image has loaded and crops the result
        // to a circle.
        Picasso.with(context)
                .load(user.getProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(image);
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the user at the position captured in this bind, at click time. The dialog
                // is given this adapter and that position, and reports back through
                // onSubscriptionChanged or onBlockChanged.
                final ProfileDialogFragment ldf = DialogHelper.createProfileDialog(users.get(position));
                ldf.setListener(UserListAdapter2.this, position);
                ldf.show(UserListAdapter2.this.context.getSupportFragmentManager(), "profileDialogFragment");
            }
        });
        holder.usernameView.setText(user.getUsername());
        // Records which position this row now shows. The click listeners read it through
        // v.getTag(), and the callbacks compare it to detect a row that was recycled while a
        // request was running.
        holder.subscribeButton.setTag(position);
        holder.usernameView.setTag(position);
        holder.avatarView.setTag(position);
        return row;
    }

    @Override
    public void onSubscriptionChanged(boolean isSessionUserSubscribed, int position, String userId){
        // The update is ignored when the position no longer holds the user the dialog changed, for
        // example after the list was modified.
        if (users.get(position).getId().equals(userId)){
            users.get(position).setIsSessionUserSubscribed(isSessionUserSubscribed);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBlockChanged(boolean isSessionUserBlocked, int position, String userId){
        if (users.get(position).getId().equals(userId)){
            users.get(position).setIsSessionUserBlocked(isSessionUserBlocked);
            notifyDataSetChanged();
        }
    }

    public class SubscribeClickListener implements View.OnClickListener {
        private String userId;
        private ViewHolder holder;

        public SubscribeClickListener(String userId, ViewHolder holder) {
            this.userId = userId;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (loggedIn) {
                // v is the subscribe button, whose tag getView set to the bound Integer position;
                // the cast unboxes it.
                int position = (int) v.getTag();
                try {
                    // The check drawable is shown before the request and switched back to plus
                    // only if subscribeToUser throws ApiException right away; later failures are
                    // handled in SubscribeCallback.
                    holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.check_button_with_border));
                    subscriptionClient.subscribeToUser(userId, context, new SubscribeCallback(userId, position, holder));
                } catch (ApiException ex) {
                    holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.plus_button));
                }
            } else {
                // A user who is not logged in gets the login/signup dialog, and no request is
                // sent.
                DialogHelper.showLoginSignupDialog(context);
            }
        }
    }

    public class UnsubscribeClickListener implements View.OnClickListener {
        private String userId;
        private ViewHolder holder;

        public UnsubscribeClickListener(String userId, ViewHolder holder) {
            this.userId = userId;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (loggedIn) {
                int position = (int) v.getTag();
                try {
                    // The plus drawable is shown before the request and switched back to the check
                    // drawable if unsubscribeFromUser throws right away.
                    holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.plus_button));
                    subscriptionClient.unsubscribeFromUser(userId, context, new UnsubscribeCallback(userId, position, holder));
                } catch (ApiException ex) {
                    holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.check_button_with_border));
                }
            } else {
                DialogHelper.showLoginSignupDialog(context);
            }
        }
    }

    private class SubscribeCallback implements ValueConsumer<ApiBase> {
        private String userId;
        private int position;
        private ViewHolder holder;

        public SubscribeCallback(String userId, int position, ViewHolder holder) {
            this.userId = userId;
            this.position = position;
            this.holder = holder;
        }


        @Override
        public void accept(ApiBase result) {
            SubscribeToUserResponse subscribeToUserResponse;
            try {
                // Any ApiException thrown here goes to the catch below, which logs it, shows the
                // failure toast and puts back the plus drawable.
                subscribeToUserResponse = (SubscribeToUserResponse) AuthResponseFactory.castOrThrow(result,SubscribeToUserResponse.class);
                boolean sameUser = users.get(position).getId().equals(userId);
                if (sameUser) {
                    users.get(position).setIsSessionUserSubscribed(true);
                }
                // The id is added even when the position no longer matches, so the row shows as
                // subscribed the next time it is bound.
                subscribedUserIds.add(userId);
                // The button is changed only if the holder still shows this position. For example,
                // if the holder was rebound to position 7 while the request for position 2 was
                // running, the tag is 7 and the button is left for getView to draw.
                if (sameUser && Integer.valueOf(position).equals(holder.subscribeButton.getTag())) {
                    holder.subscribeButton.setVisibility(View.VISIBLE);
                    holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.check_button_with_border));
                    holder.subscribeButton.setOnClickListener(new UnsubscribeClickListener(userId, holder));
                }
                Toast.makeText(context, R.string.subscribe_successful, Toast.LENGTH_SHORT).show();
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                Toast.makeText(context, R.string.subscribe_unsuccessful, Toast.LENGTH_SHORT).show();
                holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.plus_button));
                // Returning here skips the update of the stored subscribed-to count.
                return;
            }
            // The session user's subscribed-to count is copied from the user in the server
            // response and saved back to preferences.
            User updatedSessionUser = AppPreferences.getUser();
            updatedSessionUser.setSubscribedToCount(subscribeToUserResponse.getUser().getSubscribedToCount());
            AppPreferences.saveUser(updatedSessionUser);
        }
    }

    private class UnsubscribeCallback implements ValueConsumer<ApiBase> {
        private String userId;
        private int position;
        private ViewHolder holder;

        public UnsubscribeCallback(String userId, int position, ViewHolder holder) {
            this.userId = userId;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void accept(ApiBase result) {
            UnsubscribeToUserResponse unsubscribeToUserResponse;
            try {
                unsubscribeToUserResponse = (UnsubscribeToUserResponse) AuthResponseFactory.castOrThrow(result,UnsubscribeToUserResponse.class);
                boolean sameUser = users.get(position).getId().equals(userId);
                if (sameUser) {
                    users.get(position).setIsSessionUserSubscribed(false);
                }
                // Every matching entry is removed, so repeated adds of the same id are all
                // cleared.
                Iterator<String> itr = subscribedUserIds.iterator();
                while (itr.hasNext()) {
                    String subscribedId = itr.next();
                    if (subscribedId.equals(userId)) {
                        itr.remove();
                    }
                }
                if (sameUser && Integer.valueOf(position).equals(holder.subscribeButton.getTag())) {
                    holder.subscribeButton.setVisibility(View.VISIBLE);
                    holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.plus_button));
                    holder.subscribeButton.setOnClickListener(new SubscribeClickListener(userId, holder));
                }
                Toast.makeText(context, R.string.unsubscribe_successful, Toast.LENGTH_SHORT).show();
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                Toast.makeText(context, R.string.unsubscribe_unsuccessful, Toast.LENGTH_SHORT).show();
                // On failure the check drawable that was replaced before the request is put back.
                holder.subscribeButton.setBackground(context.getResources().getDrawable(R.drawable.check_button_with_border));
                return;
            }
            User updatedSessionUser = AppPreferences.getUser();
            updatedSessionUser.setSubscribedToCount(unsubscribeToUserResponse.getUser().getSubscribedToCount());
            AppPreferences.saveUser(updatedSessionUser);
        }
    }

    /**
     * Holds one row's views so that a recycled row can be rebound without looking them up again.
     */
    static class ViewHolder {
        TextView usernameView;
        ImageView avatarView;
        Button subscribeButton;
    }
}
