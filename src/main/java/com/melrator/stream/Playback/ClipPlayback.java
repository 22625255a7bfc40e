/*
 * Plays, in a full-screen activity, a list of clips passed in the launching intent, shows the
 * uploader, view and like counts of the current clip, and lets the user seek, pause, like, flag,
 * moderate or delete clips. onCreate sorts the clips by creation time, indexes them by id in
 * clipsById, and hands them to a PlaybackControl built over frameLayout; a PlaybackStateListener
 * ties the spinner and like button to loading and buffering, while onProgress and onClipChanged
 * update the wheel and stats. Server calls go through ServiceClient, and the @Subscribe methods
 * handle response events only between registration in onResume and unregistration in onPause. When
 * a status message names a clip, that clip is removed, the list rotated to start at its position,
 * and the player rebuilt. clips and clipsById share the same Clip objects, so updates through the
 * map are seen in the list.
 */
package com.melrator.stream.Playback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.Clip;
import com.melrator.stream.Model.ClipLikeResponse;
import com.melrator.stream.Model.ClipWatchResponse;
import com.melrator.stream.Model.DeleteClipResponse;
import com.melrator.stream.Model.FlagResponse;
import com.melrator.stream.Model.LikeInput;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserModeratorResponse;
import com.melrator.stream.Playback.player.MediaClip;
import com.melrator.stream.Playback.player.PlaybackCallback;
import com.melrator.stream.Playback.player.PlaybackController;
import com.melrator.stream.Playback.player.PlaybackControl;
import com.melrator.stream.Playback.player.PlaybackStateListener;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.transform.CircleTransform;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.StatusCallback;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.todddavies.components.progressbar.ProgressWheel;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.parceler.Parcels;

/**
 * Hands itself to two collaborators: to dialogHelper as its flag listener, feeding onStatusMessage
 * and onStatusCleared, and to each player through setProgressListener; onProgress and
 * onClipChanged update the screen with the player's progress and current clip id.
 */
public class ClipPlayback extends AppCompatActivity implements DialogInterface.OnDismissListener, PlaybackCallback, StatusCallback
{
    @Bind(R.id.frame) FrameLayout frameLayout;
    @Bind(R.id.relative_layout) RelativeLayout relativeLayout;
    @Bind(R.id.progress_layout) LinearLayout progressLayout;
    @Bind(R.id.next_clip) LinearLayout advanceButton;
    @Bind(R.id.previous_clip) LinearLayout previousButton;
    @Bind(R.id.previous_clip_image) ImageView previousClipImage;
    @Bind(R.id.next_clip_image) ImageView nextClipImage;
    @Bind(R.id.loading) ProgressBar loadingProgress;
    @Bind(R.id.close) ImageView closeButton;
    @Bind(R.id.flag) ImageView flagButton;
    @Bind(R.id.controller_layout) LinearLayout controllerLayout;
    @Bind(R.id.trash) ImageView trashButton;
    @Bind(R.id.progress_wheel) ProgressWheel progressWheel;
    @Bind(R.id.likes) TextView likes;
    @Bind(R.id.views) TextView views;
    @Bind(R.id.button_like) FloatingActionButton likeButton;
    @Bind(R.id.play_pause_layout) RelativeLayout playPauseContainer;
    @Bind(R.id.play_pause) ImageView playPauseIcon;
    @Bind(R.id.image_profile) ImageView profileImage;
    @Bind(R.id.username) TextView username;
    @Bind(R.id.bottom_container) RelativeLayout rotateContainer;
    @Bind(R.id.stats_container) LinearLayout statsContainer;
    @Bind(R.id.transparency_container) RelativeLayout transparencyContainer;
    /**
     * The dialogs are kept in fields so that onStop can dismiss whichever one is still showing.
     */
    private AlertDialog reelDialog, deleteDialog;
    private AlertDialog flagDialog;
    private DialogHelper dialogHelper;
    /**
     * Replaced wholesale by rebuildPlayer; the listeners read it through ClipPlayback.this.player,
     * so they reach the current instance rather than the one they were created with.
     */
    PlaybackControl player;
    /**
     * Ordered oldest first by created time in onCreate, then rotated in onStatusMessage; the
     * player is fed clips in this order.
     */
    ArrayList<Clip> clips;
    /**
     * Holds the same Clip objects as clips, keyed by id, so count and like updates made through it
     * also show on the list entries. It is rebuilt whenever clips is replaced.
     */
    ConcurrentHashMap<String, Clip> clipsById;
    private User sessionUser;
    /**
     * The uploader shown in the header, unwrapped from the user extra; onUserModeratorResponse
     * replaces it with the user returned by the server.
     */
    private User clipUser;
     private boolean signedIn;


    /**
     * Zero means not yet computed; onConfigurationChanged leaves the controller height alone while
     * it is zero.
     */
    private float videoHeight = 0;

    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Null until the first onClipChanged; while it is null the flag button only shows a toast and
     * the like button sends nothing.
     */
    private String currentClipId = null;
    /**
     * True when onClipChanged reports the clip already current, or reports the very first clip;
     * then the stats update at once instead of through the rotate animation.
     */
    private boolean sameClip = false;

    /**
     * Set to this near the end of onCreate; the dialogs, toasts and animations that use it run
     * after that point.
     */
    Context context;

    /**
     * Flashes the arrow and zeroes the wheel right away, so the wheel does not keep showing the
     * old clip's progress while the player seeks.
     */
    @OnClick(R.id.next_clip)
    void advanceOnClick()
    {
        flashImage(nextClipImage);
        progressWheel.setProgress(0);
        player.seekForward();
    }

    @OnClick(R.id.previous_clip)
    void previousOnClick()
    {
        flashImage(previousClipImage);
        progressWheel.setProgress(0);
        player.seekBackward();
    }

    @OnClick(R.id.play_pause_layout)
    void playPauseOnClick()
    {
        // Both branches require the loading spinner to be hidden, so a tap while loading or
        // buffering changes nothing except the flash at the end.
        if(player.isPlaying() && loadingProgress.getVisibility() != View.VISIBLE)
        {
            //Set to Play
            playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));

            //Pause player
            player.pause();

        }
        else if(loadingProgress.getVisibility() != View.VISIBLE)
        {
            //Set to Pause
            playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_play));

            //Resume player
            player.startOrResume(true);

        }

        flashImage(playPauseIcon);
    }
    
    @OnClick(R.id.close)
    void closeOnClick()
    {
        finish();
    }

    @OnClick(R.id.flag)
    void flagOnClick()
    {
        // Signed-out users only get the login or sign-up dialog. Signed-in users get a dialog
        // chosen by role, and the player is paused whether or not a clip is current; dialogHelper
        // was given this activity as its flag listener in onCreate.
        if (signedIn)
        {
            //Handle User and admin view
            if(AppPreferences.getUserRole() == 0)
            {
                if (currentClipId != null)
                {
                    // Role 0 gets the report dialog for the current clip, built with the session
                    // user's id.
                    flagDialog = dialogHelper.createReportDialog(context, sessionUser.getId(), currentClipId, 2);
                    flagDialog.show();

                }
                else
                    Toast.makeText(this,"No clips currently playing",Toast.LENGTH_SHORT).show();

                //Pause the player
                if (player.isPlaying())
                    player.pause();

            }
            else if(AppPreferences.getUserRole() != 0)
            {
                if (currentClipId != null)
                {
                    // Role 1 gets the admin_reel_array options and every other nonzero role gets
                    // the moderator_reel_array options; both dialogs also receive clipUser and its
                    // id.
                    if(AppPreferences.getUserRole() == 1)
                        reelDialog = dialogHelper.createAdminDialog(context, getResources().getStringArray(R.array.admin_reel_array), sessionUser.getId(), clipUser.getId(), currentClipId, clipUser);

                    else
                        reelDialog = dialogHelper.createAdminDialog(context, getResources().getStringArray(R.array.moderator_reel_array), sessionUser.getId(), clipUser.getId(), currentClipId, clipUser);

                    reelDialog.show();

                }
                else
                    Toast.makeText(this,"No clips currently playing",Toast.LENGTH_SHORT).show();

                //Pause the player
                if (player.isPlaying())
                    player.pause();
            }

        }
        else
        {
            // context is this activity, so the cast holds.
            DialogHelper.showLoginSignupDialog((AppCompatActivity) context);

        }

    }

    @OnClick(R.id.trash)
    void trashOnClick()
    {
        // getCurrentClip may return null; then only a toast appears and playback continues.
        MediaClip currentClip = player.getCurrentClip();
        if(currentClip != null)
        {
            //pause the clip and stop the animation
            player.pause();
            player.stopProgress();

            //Build a dialog
            Log.v("Current clip", currentClip.getClip().getId());
            // The id is captured now, so Delete targets the clip shown when the trash button was
            // tapped. Cancel restarts the player, while Delete does not restart it here.
            deleteDialog = createDeleteDialog(context, currentClip.getClip().getId());
            deleteDialog.show();
        }
        else
        {
            Toast.makeText(context, "Error determining current clip. Try again", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.image_profile)
    void profileOnClick()
    {
        //Freeze the clip before showing the profile
        player.pause();
        player.stopProgress();

        // A fresh User carrying only the id, username and picture URL goes to the profile dialog,
        // so the dialog never holds clipUser itself.
        User user = new User();

        user.setId(clipUser.getId());
        user.setUsername(clipUser.getUsername());
        user.setProfilePicUrl(clipUser.getProfilePicUrl());

        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(user);
        profileDialogFragment.show(getSupportFragmentManager(), "profileDialogFragment");

    }

    @OnClick(R.id.button_like)
    void likesOnClick()
    {
        if (signedIn)
        {
            if (currentClipId != null)
            {
                // The delta follows the cached like state: a clip the session user already likes
                // sends -1, otherwise +1. The button stays disabled until updateLikeState handles
                // a response, so a second tap cannot send a second request meanwhile.
                boolean isLiked = clipsById.get(currentClipId).isSessionUserLiked();

                likeButton.setEnabled(false);
                LikeInput likeInput = new LikeInput();
                if (isLiked)
                    likeInput.setLikes(-1);
                else
                    likeInput.setLikes(1);

                likeInput.setUpdatingUser(AppPreferences.getUser().getId());

                ServiceClient.getInstance().getReelService().putLike(StreamApiCallbacks.getAuthorizationHeader(), currentClipId, likeInput, StreamApiCallbacks.clipLikeCallback());
            }
        }
        else
            DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible, so the screen timeout does not
        // interrupt playback.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_clip_playback);
        // Must follow setContentView, because the binder looks the views up in the layout just
        // set.
        ButterKnife.bind(this);

        dialogHelper = new DialogHelper();
        dialogHelper.setFlagListener((StatusCallback) this);

        // Sign-in state and session user are read once here and are not refreshed while the
        // activity lives.
        signedIn = AppPreferences.isUserLoggedIn();
        sessionUser = AppPreferences.getUser();

        //Get screen width and height
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // 0.5625 is 9/16, so a 1080-pixel-wide screen gives 607.5, which the portrait branch casts
        // to a 607-pixel controller height.
        videoHeight = 0.5625f * screenWidth;

        // Portrait sizes the controller to the video height; landscape gives it the full screen
        // height.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            //Portrait
            controllerLayout.getLayoutParams().height = (int)videoHeight;
            controllerLayout.requestLayout();


        }else
        {
            //Landscape
            controllerLayout.getLayoutParams().height = screenHeight;
            controllerLayout.requestLayout();

        }

        // The spinner stays until the player calls onPlaying.
        loadingProgress.setVisibility(View.VISIBLE);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        {
            // Expects the clips extra to be an ArrayList of Clip and the user extra to be a
            // Parceler-wrapped User.
            clips = (ArrayList<Clip>) bundle.getSerializable("clips");

            // Sorts ascending by created, so older clips come first: created values 30, 10, 20 end
            // up as 10, 20, 30. Equal values return 0, and Collections.sort is stable, so ties
            // keep their intent order.
            Collections.sort(clips, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Clip x1 = (Clip) o1;
                    Clip x2 = (Clip) o2;
                    if (x1.getCreated() > x2.getCreated()) {
                        return 1;
                    } else if (x1.getCreated() < x2.getCreated()) {
                        return -1;
                    }
                    return 0;
                }
            });
            clipsById = new ConcurrentHashMap<>();
            for(Clip c : clips)
            {
                clipsById.put(c.getId(), c);
            }

            clipUser = Parcels.unwrap(bundle.getParcelable("user"));
        }

        // The empty branch covers role 0 viewing another user's clips or a clip user with no id,
        // and it leaves the trash and flag buttons as the layout declares them. Any nonzero role
        // shows trash; a role 0 owner also sees trash but loses the flag button.
        if (AppPreferences.getUserRole() == 0 && (clipUser.getId() == null || !clipUser.getId().equals(sessionUser.getId())))
        {
            //Regular users can't delete other users' clips
        }else
        {
            //Moderators, admins and the clip's owner may delete the clip
            trashButton.setVisibility(View.VISIBLE);
            if(AppPreferences.getUserRole() == 0)
                flagButton.setVisibility(View.GONE);
        }

        context = this;

        if(clipUser.getUsername() != null)
            username.setText(clipUser.getUsername());

        // Picasso shows the default profile icon until the picture loads, then crops the picture
        // into a circle.
        Picasso.with(context).load(clipUser.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(profileImage);


        //Disable like button until player and views loaded
        transparencyContainer.setAlpha(0.5f);
        // Like clicks are blocked until onPlaying. The half alpha marks the bar as
        // inactive meanwhile.
        likeButton.setClickable(false);

        // Each clip is handed to the player in sorted order, so the player's sequence matches
        // clips.
        player  = PlaybackController.create(frameLayout,context);

        for (int i = 0; i < clips.size(); i++)
        {
            Clip clip = clips.get(i);
            player.createClip(clip);

        }
        // Ties the screen to the player's load state: onAllLoaded starts playback, onBuffering
        // dims the bar, blocks likes and shows the spinner, and onPlaying undoes all three.
        player.addListener(new PlaybackStateListener()
        {
            @Override
            public void onAllLoaded()
            {
                ClipPlayback.this.player.start();
            }

            @Override
            public void onBuffering()
            {
                ClipPlayback.this.likeButton.setClickable(false);
                ClipPlayback.this.transparencyContainer.setAlpha(0.5f);
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionStart()
            {
            }

            @Override
            public void onPlaying()
            {
                ClipPlayback.this.likeButton.setClickable(true);
                ClipPlayback.this.transparencyContainer.setAlpha(1f);
                ClipPlayback.this.loadingProgress.setVisibility(View.GONE);
            }

        });

        // Both listeners are attached before prepare is called.
        player.setProgressListener(this);

        player.prepare();
    }

    /**
     * Kept as fields because the rotate-out listener reads rotateInAnimation only when it ends; if
     * another clip change arrives mid-animation, the newer in-animation is the one started.
     */
    Animation rotateOutAnimation, rotateInAnimation;
    /**
     * Chooses between an immediate stats update and a rotate-out, update, rotate-in sequence; only
     * a change to a different clip animates. A direction of 0 or above uses the clockwise pair,
     * and a negative direction uses the other pair.
     */
    @Override
    public void onClipChanged(String clipId, int direction)
    {
        Log.v("current clip",clipId);

        // A null currentClipId on the first report, or an id equal to clipId, both count as the
        // same clip, so the first clip shows its stats without animating.
        if(currentClipId != null && !currentClipId.equals(clipId))
        {
            sameClip = false;
        }
        else
        {
            sameClip = true;
        }

        currentClipId = clipId;

        // Null when the reported id is not in clipsById; then the stats text is left as it was.
        final Clip c = clipsById.get(clipId);

       //Animate with clockwise rotation for advance and counterclockwise rotation for previous
        if(direction >= 0)
        {
            rotateOutAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_90_clockwise);
            rotateInAnimation  = AnimationUtils.loadAnimation(context, R.anim.rotate_90_counterclockwise);
        }
        else
        {
            rotateOutAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_0_n90);
            rotateInAnimation  = AnimationUtils.loadAnimation(context, R.anim.rotate_90_0);
        }

        final Animation disappearAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_200ms);
        final Animation appearAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_200ms);

        // As the incoming rotation starts, both containers become visible and the stats fade in.
        rotateInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                rotateContainer.setVisibility(View.VISIBLE);
                statsContainer.setVisibility(View.VISIBLE);
                statsContainer.startAnimation(appearAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

        });

        // The outgoing rotation fades the stats out as it starts, and the new values are written
        // only when it ends, while the containers are hidden.
        rotateOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
               statsContainer.startAnimation(disappearAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                //Hide outgoing views
                rotateContainer.setVisibility(View.INVISIBLE);
                statsContainer.setVisibility(View.INVISIBLE);

                likeButton.setEnabled(true);
                progressWheel.setProgress(0);

                //Show the incoming clip's stats and report the view
                if(c != null)
                {
                    // c was captured when this change began; if a later change has moved
                    // currentClipId on before the animation ends, the text is not overwritten with
                    // c's values, yet the view report below still goes out for c.
                    if(c.getId().equals(currentClipId))
                    {
                        views.setText(Long.toString(c.getViewCount()));
                        likes.setText(Long.toString(c.getLikeCount()));

                        if(c.isSessionUserLiked())
                        {
                            likeButton.setSelected(true);
                        }
                        else
                        {
                            likeButton.setSelected(false);
                        }
                    }

                    // The flag is set before the request, so each Clip object is reported at most
                    // once, even if that request fails.
                    if(!c.isViewReported())
                    {
                        c.setIsViewReported(true);
                        ServiceClient.getInstance().getReelService().putView(StreamApiCallbacks.getAuthorizationHeader(), c.getId(), StreamApiCallbacks.busCallback());
                    }

                }

                rotateContainer.startAnimation(rotateInAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

       //Animate
        if(sameClip)
        {
            // The same updates as at the end of the rotate-out, applied at once because no
            // animation runs.
            likeButton.setEnabled(true);
            progressWheel.setProgress(0);

            //Show the incoming clip's stats and report the view
            if(c != null)
            {
                if(c.getId().equals(currentClipId))
                {
                    views.setText(Long.toString(c.getViewCount()));
                    likes.setText(Long.toString(c.getLikeCount()));

                    if(c.isSessionUserLiked())
                    {
                        likeButton.setSelected(true);
                    }
                    else
                    {
                        likeButton.setSelected(false);
                    }
                }

                if(!c.isViewReported())
                {
                    c.setIsViewReported(true);
                    ServiceClient.getInstance().getReelService().putView(StreamApiCallbacks.getAuthorizationHeader(), c.getId(), StreamApiCallbacks.busCallback());
                }
            }
        }
        else
        {
            //Run the rotation animations
            rotateContainer.startAnimation(rotateOutAnimation);
        }
    }

    /**
     * Copies the server's view count into the cached Clip; the on-screen text changes only when
     * that clip is current. Failed responses and unknown ids are ignored.
     */
    @Subscribe
    public void updateWatchCounts(ClipWatchResponse clipWatchResponse)
    {

        if(clipWatchResponse.isSuccess())
        {
            Clip c = clipsById.get(clipWatchResponse.getClip().getId());

            if (c != null)
            {
                c.setViewCount(clipWatchResponse.getClip().getViewCount());
                clipsById.put(clipWatchResponse.getClip().getId(), c);

                if(clipWatchResponse.getClip().getId().equals(currentClipId))
                {
                    views.setText(Long.toString(clipWatchResponse.getClip().getViewCount()));
                }
            }
        }
    }

    /**
     * On failure the button is only re-enabled and the cached state is left alone. On success the
     * server's liked flag and count replace the cached ones, and the button and count text change
     * only when the clip is current; the button is re-enabled either way.
     */
    @Subscribe
    public void updateLikeState(ClipLikeResponse clipLikeResponse)
    {
        if(!clipLikeResponse.isSuccess())
        {
            likeButton.setEnabled(true);
        }
        else
        {
            Clip c = clipsById.get(clipLikeResponse.getClip().getId());

            if (c != null)
            {

                boolean liked = clipLikeResponse.getClip().isSessionUserLiked();
                long likeCount = clipLikeResponse.getClip().getLikeCount();
                c.setIsSessionUserLiked(liked);
                c.setLikeCount(likeCount);
                clipsById.put(clipLikeResponse.getClip().getId(), c);

                if(clipLikeResponse.getClip().getId().equals(currentClipId))
                {
                    likeButton.setSelected(liked);
                    likes.setText(Long.toString(likeCount));
                }
            }

            likeButton.setEnabled(true);
        }
    }


    @Override
    public void onProgress(int progress)
    {
        // The progress value goes straight to the wheel; advance, previous and clip changes set it
        // back to 0.
        progressWheel.setProgress(progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action, and other items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prepares the player each time the activity starts; player is null only before onCreate has
     * created it.
     */
    @Override
    protected void onStart()
    {
        if(player != null)
        {
            player.prepare();
        }

        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The @Subscribe methods on this activity receive events only from here until unregister
        // in onPause.
        OttoBusProvider.register(this);

        flashImage(nextClipImage);
        flashImage(previousClipImage);
    }

    @Override
    protected void onPause()
    {
        //Stop bus
        OttoBusProvider.unregister(this);

        //Reset the player
        if(player != null)
        {
            // The player is reset every time the activity pauses.
            player.reset();

        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each dialog still showing is dismissed so no dialog window outlives the activity; onStop
        // then finishes the activity, so leaving the screen ends playback.
        if (flagDialog != null && flagDialog.isShowing())
            flagDialog.dismiss();

        if (reelDialog != null && reelDialog.isShowing())
            reelDialog.dismiss();

        if (deleteDialog != null && deleteDialog.isShowing())
            deleteDialog.dismiss();

        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        this.finish();
    }

    /**
     * clearAnimation cancels a flash that is already running, so repeated taps restart it. The
     * view is visible only while seek_fade runs and becomes invisible when it ends.
     */
    private void flashImage(final ImageView imageView)
    {
        imageView.clearAnimation();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.seek_fade);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                imageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });


        imageView.startAnimation(fadeInAnimation);
    }

    /**
     * Runs when the activity handles a configuration change itself. The new size is known only
     * after the next layout pass, so the work waits for a global layout event.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        ViewTreeObserver viewTreeObserver = relativeLayout.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                Log.v("CONFIGCHANGE", String.format("new width=%d; new height=%d", relativeLayout.getWidth(), relativeLayout.getHeight()));
                // The player gets the relativeLayout's new width and height to fit the video.
                ClipPlayback.this.player.onVideoSizeChanged(relativeLayout.getWidth(), relativeLayout.getHeight());

                // Remove the listener, otherwise the code will run multiple times
                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The heights reuse videoHeight and screenHeight as measured in onCreate.
                if(videoHeight != 0)
                {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        //Portrait
                        controllerLayout.getLayoutParams().height = (int) videoHeight;
                        controllerLayout.requestLayout();


                    } else
                    {
                        //Landscape
                        controllerLayout.getLayoutParams().height = screenHeight;
                        controllerLayout.requestLayout();


                    }
                }
            }
        });

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The clip id is fixed when the dialog is built.
     */
    public AlertDialog createDeleteDialog(Context context, final String clipId)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Delete Clip?");
        alertDialogBuilder.setMessage("Do you want to delete the current clip displayed on the screen?");
        alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete only sends the request and does not restart the player.
                ServiceClient.getInstance().getReelService().deleteClip(StreamApiCallbacks.getAuthorizationHeader(), clipId, StreamApiCallbacks.busCallback());
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel restarts playback only when the player is not already playing.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Cancel dialog and start the player again
                if (!player.isPlaying())
                {
                    player.start();
                }
            }
        });
        AlertDialog report = alertDialogBuilder.create();
        return report;
    }

    @Subscribe
    public void onDeleteClipResponse(DeleteClipResponse deleteClipResponse)
    {
        if(deleteClipResponse.getSuccess())
        {
            // The clip stays in clips and in the player; the toast is the only effect here.
            Toast.makeText(context, "Clip will be gone when you exit the player.", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(context, "Clip deletion failed", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onFlagResponse(FlagResponse flagResponse)
    {
        // Shows the same toast whatever the response holds.
        Toast.makeText(this, "Clip has been flagged and will no longer be visible to you.", Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onUserModeratorResponse(UserModeratorResponse userModeratorResponse)
    {
        if(userModeratorResponse.getSuccess())
        {
            // Later profile and admin dialogs then use the user as the server returned it.
            clipUser = userModeratorResponse.getUser();
            Toast.makeText(context, "moderator action successful", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        // Restarts playback when a dialog that reports its dismissal to this activity closes.
        if (player != null)
            player.start();
    }

    /**
     * The message is treated as the id of the clip to drop. With only one clip in the list, the
     * activity finishes instead.
     */
    @Override
    public void onStatusMessage(String message)
    {
        //Remove the clip from the list, reorder the list to start at its position and rebuild the player

        //If it is the only clip, simply exit the playback
        if(clips.size() != 1) {

            int position = 0;
            // Finds the clip's index while removing it. With clips A, B, C, D and message C, the
            // loop counts A and B, removes C at position 2, and leaves A, B, D.
            Iterator<Clip> iterator = clips.iterator();
            while(iterator.hasNext())
            {
                Clip cilp = iterator.next();

                if(cilp.getId().equals(message))
                {
                    iterator.remove();
                    break;
                }

                position++;
            }

            ArrayList<Clip> tempClips = new ArrayList<>();
            // Rotates the list: the entries from position to the end come first, then those before
            // it, so A, B, D with position 2 becomes D, A, B and playback resumes at the clip
            // after the removed one.
            for (int i = position; i < (clips.size()); i++)
            {
                tempClips.add(clips.get(i));
            }

            for (int i = 0; i < (position); i++)
            {
                tempClips.add(clips.get(i));
            }

            clips = tempClips;

            rebuildPlayer();
        }
        else
        {
            finish();
        }

    }

    @Override
    public void onStatusCleared()
    {
        // Resumes playback when the dialog ended without a status message and the player is
        // stopped.
        if (player != null){
            if (!player.isPlaying()){
                player.start();
            }
        }

    }

    /**
     * Rebuilds clipsById from the new clips and builds a new player the same way onCreate does.
     * currentClipId is kept, so when the removed clip was current, the first clip reported by the
     * new player differs and the rotate animation runs.
     */
    private void rebuildPlayer()
    {
        clipsById = new ConcurrentHashMap<>();
        for(Clip c : clips)
        {
            clipsById.put(c.getId(), c);
        }

        //Disable like button until player and views loaded
        transparencyContainer.setAlpha(0.5f);
        likeButton.setClickable(false);

        //Recreate the player
        player.reset();
        player = null;

        // The old player was reset above, before a new one is created over the same frameLayout.
        player = PlaybackController.create(frameLayout,context);

        //Recreate the items
        for (int i = 0; i < clips.size(); i++)
        {
            Clip clip = clips.get(i);
            player.createClip(clip);

        }

        //Re-add the listener for player loading states
        player.addListener(new PlaybackStateListener()
        {
            @Override  public void onAllLoaded() {
                ClipPlayback.this.player.start();
            }

            @Override
            public void onBuffering()
            {
                ClipPlayback.this.likeButton.setClickable(false);
                ClipPlayback.this.transparencyContainer.setAlpha(0.5f);
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionStart()
            {
            }

            @Override
            public void onPlaying()
            {
                ClipPlayback.this.likeButton.setClickable(true);
                ClipPlayback.this.transparencyContainer.setAlpha(1f);
                ClipPlayback.this.loadingProgress.setVisibility(View.GONE);
            }

        });

        player.setProgressListener(this);

        player.prepare();
    }


}
