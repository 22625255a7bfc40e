/*
 * Shows users with a checkbox for picking several of them. getView reuses rows through
 * UserRowHolder, loads each avatar with Picasso, sets the checkbox from the User's checked flag
 * and attaches new listeners. A checkbox tap writes the state back to the User and rewrites the
 * caller's TextView with the current count from getCheckedCount. Selection lives only in the User
 * objects, so getCheckedUsers and getCheckedCount scan the whole list; the avatar opens a profile
 * dialog.
 */
package com.melrator.stream.Adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter class for user lists
 */
public class UserListAdapter extends ArrayAdapter<User> {
    int layoutResource;
    AppCompatActivity context;
    List<User> users;
    /**
     * The caller's TextView, whose text is rewritten with the selected count after each checkbox
     * tap.
     */
    TextView subscribeButtonText;

    /**
     * Constructor
     *
     * @param context       app context
     * @param resource      user row resource
     * @param items         list of Users
     * @param subscribe     TextView of subscribe button to display amount of users currently selected
     */
    public UserListAdapter(AppCompatActivity context, int resource, List<User> items, TextView subscribe) {
        super(context, resource, items);

        layoutResource = resource;
        this.context = context;
        this.users = items;
        this.subscribeButtonText = subscribe;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        UserRowHolder holder;
        User user = users.get(position);

        // Holder pattern :)
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, parent, false);

            holder = new UserRowHolder();
            holder.usernameText = (TextView) row.findViewById(R.id.usernameView);
            holder.avatarImage = (ImageView) row.findViewById(R.id.avatar);
            holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox);
            holder.locationText = (TextView) row.findViewById(R.id.locationView);

            row.setTag(holder);

            row.setTag(R.id.usernameView, holder.usernameText);
            row.setTag(R.id.avatar, holder.avatarImage);
            row.setTag(R.id.checkBox, holder.checkBox);
            row.setTag(R.id.locationView, holder.locationText);
        } else {
            holder = (UserRowHolder) row.getTag();
        }

        ImageView image = holder.avatarImage;
        Picasso.with(this.context)
                .load(user.getProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(image);

        holder.usernameText.setText(user.getUsername());

        // Set on every bind, so a reused row never keeps another user's location.
        holder.locationText.setText(user.getLocation());

        // Only a non-null flag updates the box; a null flag leaves it as it is.
        if (user.getChecked() != null) {
            holder.checkBox.setChecked(user.getChecked());
        }

        // New listeners are made on each bind so they capture this position's User rather than the
        // one a reused row showed before.
        holder.checkBox.setOnClickListener(new CheckboxClickListener(user));
        holder.avatarImage.setOnClickListener(new AvatarClickListener(user));
        holder.checkBox.setTag(position);
        holder.usernameText.setTag(position);
        holder.avatarImage.setTag(position);
        holder.locationText.setTag(position);

        return row;
    }


    /**
     * Gets the currently selected users
     *
     * @return list of selected users
     */
    public ArrayList<User> getCheckedUsers() {
        // Returns the same User objects in list order; for example five users with indexes 1 and 3
        // checked give a two-element list.
        ArrayList<User> userList = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getChecked()) {
                userList.add(users.get(i));
            }
        }
        return userList;
    }

    /**
     * User checkbox click listener
     */
    private class CheckboxClickListener implements View.OnClickListener {
        private User user;

        public CheckboxClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            // isChecked already reflects the toggle, and storing it on the User keeps the
            // selection when rows are reused and makes it visible to getCheckedUsers.
            boolean checked = ((CheckBox) v).isChecked();
            user.setChecked(checked);
            // Recounts the whole list on each tap; checking a third user sets the text to
            // "Subscribe to users (3)".
            subscribeButtonText.setText("Subscribe to users (" + getCheckedCount() + ")");
        }
    }

    /**
     * Click avatar to go to profile dialog window.
     */
    public class AvatarClickListener implements View.OnClickListener {
        private User user;

        public AvatarClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialogWithOption(user, false);
            profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
        }
    }

    /**
     * Walks the list once, counting Users whose checked flag is true; an empty list gives 0.
     */
    public int getCheckedCount() {
        int checkedCt = 0;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getChecked()) {
                checkedCt++;
            }
        }
        return checkedCt;
    }

    /**
     * Holder pattern
     */
    static class UserRowHolder {
        TextView usernameText;
        ImageView avatarImage;
        CheckBox checkBox;
        TextView locationText;
    }
}
