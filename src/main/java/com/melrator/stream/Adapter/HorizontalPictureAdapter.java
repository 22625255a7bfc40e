/*
 * Lists users horizontally, each row a round profile picture and an @-prefixed username. Tapping a
 * row's box passes its User to the UserCallback set through setUserListener. The adapter only
 * reads the list it was given and never changes it.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.callback.UserCallback;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HorizontalPictureAdapter extends RecyclerView.Adapter<HorizontalPictureAdapter.UserHolder>{
    /**
     * The caller's list itself; positions index straight into it.
     */
    private ArrayList<User> users;
    /**
     * Called by every row click without a null check, so setUserListener must run before rows can
     * be tapped.
     */
    private UserCallback userListener;
    private AppCompatActivity context;

    public HorizontalPictureAdapter(ArrayList<User> myDataset, AppCompatActivity context){
        users = myDataset;
        this.context = context;
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.likes_list_horizontal, parent, false);
        UserHolder vh = new UserHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        final User user = users.get(position);
        Picasso.with(context)
                .load(user.getProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(holder.avatar);
        // A username "ann" shows as "@ann".
        holder.username.setText("@" + user.getUsername());
        // Reset on each bind so a recycled row reports the user it now shows.
        holder.likeUserBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userListener.onUserLoaded(user);
            }
        });
    }

    public static class UserHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.likeUsername) TextView username;
        @Bind(R.id.likeUserImage) ImageView avatar;
        @Bind(R.id.likeUserBox) LinearLayout likeUserBox;
        public UserHolder(View v) {
            super(v);
            // itemView is the v just passed to super, so this binds the holder's fields against
            // the inflated row.
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setUserListener(UserCallback listener) {
        this.userListener = listener;
    }
}
