/*
 * Shows a user's profile in a dialog, starting from the User passed in the arguments and fetching
 * the detailed profile once, when the fragment first starts. When the matching DetailedUserList
 * arrives on the Otto bus, updateViews redraws the dialog. Clicks send subscribe, unsubscribe,
 * block or unblock requests, or open the full profile. Subscribe, unsubscribe, profile and
 * moderator results are handled by bus methods, which only run between onStart and onPause. Block
 * and unblock results arrive through Rx subscriptions held in a CompositeSubscription that is
 * cancelled in onDestroy. An optional ResultCallback set through setListener is told of
 * subscription and block changes together with a list position.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrator.stream.Api.ApiError;
import com.melrator.stream.ApiRetrofit.AbstractCallback;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.Events.GoToProfileEvent;
import com.melrator.stream.Bus.Otto.Events.LockMainNavigationDrawer;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.ActionType;
import com.melrator.stream.GoPro.GoProActivity;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.DetailedUserList;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.SuccessModel;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserModeratorResponse;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.transform.BlurTransformation;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class ProfileDialogFragment extends DialogFragment {

    @Bind(R.id.value_name )
    TextView nameText;
    @Bind(R.id.value_username )
    TextView usernameText;
    @Bind(R.id.value_location )
    TextView locationText;
    @Bind(R.id.value_bio)
    TextView bioText;
    @Bind(R.id.profileNumStreams)
    TextView streamCountText;
    @Bind(R.id.numSubscribed)
    TextView subscribedCountText;
    @Bind(R.id.numSubscribers)
    TextView subscribersCountText;
    @Bind(R.id.profile_pic)
    ImageView circularProfilePic;
    @Bind(R.id.background_blurred_profile_pic)
    ImageView blurredBackgroundProfilePic;
    @Bind(R.id.subscribe_button)
    ImageView subscribeButton;
    @Bind(R.id.location_icon)
    ImageView locationIcon;
    @Bind(R.id.go_to_profile)
    TextView goToProfile;
    @Bind(R.id.about_me)
    RelativeLayout aboutMeLayout;
    @Bind(R.id.blocked)
    ImageButton block;
    @Bind(R.id.verified_badge)
    ImageView verifiedBadge;

    /**
     * Created in onCreate and set to null in onDestroy. It collects the block and unblock requests
     * so they can all be cancelled together.
     */
    private rx.subscriptions.CompositeSubscription subscriptions;

    private User user;
    /**
     * Optional. It is only called when listPosition is 0 or more.
     */
    private ResultCallback listener;
    private AppCompatActivity hostActivity;
    private boolean loggedIn;
    private DialogHelper userActions;
    private final int ACTION_TOGGLE_BLOCK = 0;
    private final int ACTION_REPORT = 1;
    private final int ACTION_MODERATE = 2;
    /**
     * Kept so that onPause can close the block/report menu together with this dialog.
     */
    private android.support.v7.app.AlertDialog optionsDialog;
    /**
     * -1 means no position was given. Listener callbacks are skipped until setListener supplies a
     * position of 0 or more.
     */
    private int listPosition = -1;
    /**
     * Guards onStart so the detailed profile is requested once per fragment instance, not every
     * time the fragment starts.
     */
    private boolean profileRequested = false;
    /**
     * Read from the arguments in onCreate, defaulting to true. onCreateView forces it to false
     * when the host is CaptureActivity or GoProActivity.
     */
    private boolean showGoToProfile;

    @OnClick(R.id.go_to_profile)
    void goToProfile() {
        // When the session user has blocked this user, the footer reads BLOCKED and a tap opens
        // the block/report menu instead of navigating.
        if(!user.getIsSessionUserBlocked()) {
            OttoBusProvider.getInstance().post(new GoToProfileEvent());
            dismiss();
            // The screen in R.id.container decides the route. Inside a TrackingFragment the
            // profile is pushed onto that same container with a back-stack entry; anywhere else
            // MainActivity is started with the user.
            Fragment currentFragment = hostActivity.getSupportFragmentManager().findFragmentById(R.id.container);

            if (currentFragment != null && currentFragment instanceof TrackingFragment){
                OttoBusProvider.getInstance().post(new LockMainNavigationDrawer());
                //if we are on the tracking fragment go straight to the user profile
                hostActivity.getSupportFragmentManager().beginTransaction().add(R.id.container, ProfileFragment.newInstanceForUser(user)).addToBackStack(ProfileFragment.class.getName()).commit();
            }
            else {
                // The action type and the user travel as Parceler-wrapped extras, keyed by the
                // ActionType class name and by "user".
                Intent intent = new Intent(hostActivity, MainActivity.class);
                intent.putExtra(ActionType.class.getName(), Parcels.wrap(ActionType.ACTION_PROFILE));
                intent.putExtra("user", Parcels.wrap(user));
                // NEW_TASK combined with CLEAR_TASK removes the existing activities of the task,
                // so MainActivity starts as the new root.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }else{
            showUserOptionsDialog();
        }

    }

    @OnClick(R.id.subscribe_button)
    void subscribeOnClick(){
        // A logged-out viewer gets the login/signup dialog and no request is sent.
        if(loggedIn){
            // A null subscription state is treated as not subscribed, so the click subscribes. The
            // icon does not change here; it switches only when a success response reaches the bus
            // handlers.
            if(user.getIsSessionUserSubscribed() != null) {

                if (user.getIsSessionUserSubscribed()){
                    ServiceClient.getInstance().getUserService().unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), StreamApiCallbacks.unsubscribeFromUserCallback(user.getId()));

                }else {
                    ServiceClient.getInstance().getUserService().subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), StreamApiCallbacks.subscribeToUserCallback(user.getId()));
                }
            }else{
                ServiceClient.getInstance().getUserService().subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), StreamApiCallbacks.subscribeToUserCallback(user.getId()));
            }
        }else{
            DialogHelper.showLoginSignupDialog(hostActivity);
        }
    }

    @OnClick(R.id.blocked)
    void blockButton(){
        showUserOptionsDialog();
    }

    /**
     * The user is stored in the arguments Bundle through Parceler, so it is restored with the
     * fragment; onCreate unwraps it together with the flag.
     */
    public static ProfileDialogFragment newInstance(User user, boolean showGoToProfile) {
        ProfileDialogFragment frag = new ProfileDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", Parcels.wrap(user));
        args.putBoolean("showGoToProfile", showGoToProfile);
        frag.setArguments(args);
        return frag;
    }

    /**
     * True when the shown user's id equals the stored session user's id. Own profiles keep the
     * subscribe button hidden and skip its fade-in.
     */
    boolean isOwnProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = Parcels.unwrap(getArguments().getParcelable("user"));
        showGoToProfile = getArguments().getBoolean("showGoToProfile", true);


        // Decided once per instance. updateViews and onProfileResponseEvent read it to leave the
        // subscribe button out of the viewer's own profile.
        if(user.getId().equals(AppPreferences.getUser().getId()))
            isOwnProfile = true;
        else
            isOwnProfile = false;

        subscriptions = new rx.subscriptions.CompositeSubscription();
        // Login state is read once here, so a login while the dialog is open is not reflected
        // until a new instance is created.
        loggedIn = AppPreferences.isUserLoggedIn();
        userActions = new DialogHelper();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this happens here, before
        // the view from onCreateView is attached.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the rounded backgrounds in the layout show their
        // corners.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.ProfileDialogAnimation;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is shown as a dialog the container is null, so the inflated view is
        // returned unattached and the dialog takes it as content.
        View view = inflater.inflate(R.layout.profile_dialog, container);

        ButterKnife.bind(this, view);

        // Blocking needs a session, so the block button is removed for logged-out viewers.
        if(!loggedIn)
            block.setVisibility(View.GONE);

        // INVISIBLE keeps the button's space in the layout. onProfileResponseEvent fades it in
        // once the full profile shows the viewer has not blocked the user.
        subscribeButton.setVisibility(View.INVISIBLE);
        // Under CaptureActivity or GoProActivity the profile link is removed, whatever the
        // argument said.
        if (getActivity() != null && (getActivity() instanceof CaptureActivity || getActivity() instanceof GoProActivity)) {
            showGoToProfile = false;
            goToProfile.setVisibility(View.GONE);
        }
        // Without the link row, the about-me section is the bottom of the card and takes the
        // rounded-bottom background.
        if (!showGoToProfile) {
            aboutMeLayout.setBackground(getResources().getDrawable(R.drawable.background_rounded_gray_profile_dialog_bottom));
        }
        // Passing true marks the first draw, which loads both profile pictures. Later redraws pass
        // false and leave the pictures alone.
        updateViews(true);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a AppCompatActivity; any other activity fails this cast.
        hostActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onPause, so bus events are only handled while the
        // fragment is started and not paused.
        OttoBusProvider.register(this);
        if (!profileRequested) {
            profileRequested = true;
            // The reply is expected on the bus as the DetailedUserList that onProfileResponseEvent
            // handles.
            ServiceClient.getInstance().getUserService().getDetailedUserById(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), StreamApiCallbacks.busCallback());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes both the options menu and this dialog, so neither one stays open after
        // the host pauses.
        OttoBusProvider.unregister(this);
        if(optionsDialog != null)
            optionsDialog.dismiss();
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A second show under a tag that is already in the manager is ignored, so repeated taps do
        // not stack two dialogs.
        if (manager.findFragmentByTag(tag) == null)
            super.show(manager, tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending block or unblock request, so its callback does not run after
        // destruction.
        subscriptions.unsubscribe();
        subscriptions = null;
    }

    public void setLocation(boolean enabled, String location) {
        // The text and its icon are shown or hidden together. A null or empty location hides both,
        // even when enabled is true.
        if (enabled && location != null && location.length() > 0) {
            locationText.setText(location);
            locationText.setVisibility(View.VISIBLE);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationText.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);
        }
    }


    public void setBio(boolean enabled, String bio) {
        if (enabled && bio != null && bio.length() > 0) {
            bioText.setVisibility(View.VISIBLE);
            // Newlines become spaces. The text is taken from user.getAboutMe, which is the same
            // value updateViews passes in as bio.
            String bioString= user.getAboutMe().replaceAll("\n", " ");
            bioText.setText(bioString);
            // In landscape the bio is cut to one line ending in an ellipsis. Portrait leaves the
            // line limit unchanged.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bioText.setMaxLines(1);
                bioText.setEllipsize(TextUtils.TruncateAt.END);
            }
        } else {
            bioText.setVisibility(View.GONE);
        }
    }


    @Subscribe
    public void onUserModeratorResponse(UserModeratorResponse userModeratorResponse){
        // On success the held user is replaced by the one in the response. Views are not redrawn
        // here.
        if(userModeratorResponse.getSuccess()){
            user = userModeratorResponse.getUser();
            android.widget.Toast.makeText(hostActivity, "moderator action successful", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onProfileResponseEvent(final DetailedUserList detailedUserList) {
        // A failed profile request closes the dialog.
        if (!detailedUserList.getSuccess()) {
            dismiss();
        } else {
            // Only the first user in the list is used, and only when its id matches the one shown,
            // so a response meant for another profile is ignored.
            User user = detailedUserList.getUser()[0];
            if (user != null && user.getId().equals(this.user.getId())) {
                this.user = user;
                // The profile link appears only once the full profile has arrived.
                if (showGoToProfile)
                    goToProfile.setVisibility(View.VISIBLE);
                if(!isOwnProfile) {
                    if (!this.user.getIsSessionUserBlocked()) {
                        // The subscribe button fades in only for other users whom the viewer has
                        // not blocked. Visibility is set at the start of the animation, so the
                        // button shows during the fade, and it is set again at the end.
                        final Animation a = AnimationUtils.loadAnimation(hostActivity, R.anim.fade_in_second);
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                subscribeButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                subscribeButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        subscribeButton.startAnimation(a);
                    }
                }
                // Passing false refreshes the text and counts without reloading the pictures that
                // onCreateView already loaded.
                updateViews(false);
            }
        }
    }

    @Subscribe
    public void onUnsubscribeResponseEvent(UnsubscribeToUserResponse unsubscribeToUserResponse) {
        // On success the listener is told first, then the held flag and the icon change. Finally
        // the session user's stored subscribed-to count is replaced by the count from the server.
        if (unsubscribeToUserResponse.isSuccess()) {
            if(listener != null && listPosition > -1)
                listener.onSubscriptionChanged(false, listPosition, user.getId());
            user.setIsSessionUserSubscribed(false);
            setSubscribeButtonState(false);

            // This local variable shadows the field. It is the stored session user, whose
            // following count changed, not the profile being shown.
            User user = AppPreferences.getUser();
            user.setSubscribedToCount(unsubscribeToUserResponse.getUser().getSubscribedToCount());
            AppPreferences.saveUser(user);
        }
    }

    @Subscribe
    public void onSubscribeResponseEvent(SubscribeToUserResponse subscribeToUserResponse) {
        // Same steps as the unsubscribe handler, with true: listener, flag and icon, then the
        // session user's stored subscribed-to count.
        if (subscribeToUserResponse.isSuccess()) {
            if(listener != null && listPosition > -1)
                listener.onSubscriptionChanged(true, listPosition, user.getId());
            user.setIsSessionUserSubscribed(true);
            setSubscribeButtonState(true);

            User user = AppPreferences.getUser();
            user.setSubscribedToCount(subscribeToUserResponse.getUser().getSubscribedToCount());
            AppPreferences.saveUser(user);
        }
    }

    private void blockUser(){

        // The result is observed on the main thread, so the callbacks can show toasts and update
        // views.
        subscriptions.add(ServiceClient.getInstance().getUserService().blockUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new AbstractCallback<SuccessModel>() {
                    @Override
                    public void onFailure(Throwable t) {
                        // Only non-network Retrofit errors are read. The body is parsed as JSON
                        // with errorMessage, errorCode and success. Only the "Cannot block admin."
                        // message gets its own toast, and a parse failure a generic one.
                        if (t instanceof RetrofitError) {
                            if (((RetrofitError) t).getKind() != RetrofitError.Kind.NETWORK) {
                                RetrofitError e = (RetrofitError) t;
                                try {
                                    // Any failure while reading or parsing the body, including a
                                    // body that is not a TypedByteArray or a missing JSON key,
                                    // falls into the catch.
                                    String response = new String(((TypedByteArray)e.getResponse().getBody()).getBytes());
                                    Log.v("Error retrofit", response);
                                    JSONObject obj = new JSONObject(response);
                                    ApiError error = new ApiError(obj.getString("errorMessage"), obj.getString("errorCode"), obj.getBoolean("success"));
                                    error.getErrorCode();
                                    if(error.getErrorMessage().equals("Cannot block admin.")){
                                        android.widget.Toast.makeText(hostActivity, "Admin users cannot be blocked", android.widget.Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ignored) {
                                    android.widget.Toast.makeText(hostActivity, "Could not block " + user.getUsername(), android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(SuccessModel successModel) {
                        // isAdded skips the result when it arrives after the fragment has left its
                        // activity.
                        if(isAdded()) {
                            if (successModel.isSuccess()) {
                                android.widget.Toast.makeText(hostActivity, user.getUsername() + " has been blocked", android.widget.Toast.LENGTH_SHORT).show();

                                // The block outcome is reported through listener.onBlockChanged with true.
                                // A blocked user is also marked unsubscribed, so updateViews hides the
                                // subscribe button.
                                if(listener != null && listPosition > -1)
                                    listener.onBlockChanged(true, listPosition, user.getId());
                                user.setIsSessionUserBlocked(true);
                                user.setIsSessionUserSubscribed(false);

                                // The redraw turns the footer into the red BLOCKED state and hides
                                // the subscribe button.
                                updateViews(false);
                            }
                        }
                    }
                }));
    }

    private void unblockUser(){

        // Mirrors blockUser, except that every failure kind shows one "Could not unblock" toast
        // while the fragment is added.
        subscriptions.add(ServiceClient.getInstance().getUserService().unblockUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new AbstractCallback<SuccessModel>() {
                    @Override
                    public void onFailure(Throwable t) {
                        if(isAdded()) {
                            android.widget.Toast.makeText(hostActivity, "Could not unblock " + user.getUsername(), android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(SuccessModel successModel) {
                        if(isAdded()) {
                            if (successModel.isSuccess()) {
                                android.widget.Toast.makeText(hostActivity, user.getUsername() + " has been removed from block list", android.widget.Toast.LENGTH_SHORT).show();
                                if(listener != null && listPosition > -1)
                                    listener.onBlockChanged(false, listPosition, user.getId());
                                user.setIsSessionUserBlocked(false);
                                // The button is shown directly because the user is no longer
                                // blocked. updateViews then restores the normal footer and sets
                                // the icon from the subscription flag.
                                subscribeButton.setVisibility(View.VISIBLE);
                                updateViews(false);
                            }
                        }
                    }
                }));
    }

    private void reportUser(){
        // Builds a report dialog through DialogHelper for the session user and the shown user, and
        // shows it at once.
        userActions.createReportDialog(hostActivity, AppPreferences.getUser().getId(), user.getId(), 3).show();
    }

    /**
     * Menu items depend on block state and role. The first item toggles the block, the second
     * reports, and a third moderator entry appears only when AppPreferences.getUserRole is
     * non-zero. Click positions map straight to these indexes, so the arrays and the listener
     * branches must stay in the same order.
     */
    private void showUserOptionsDialog(){
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(hostActivity);

        android.content.DialogInterface.OnClickListener listener;
        // A null block state counts as not blocked, so the menu offers "Block user".
        if(user.getIsSessionUserBlocked() != null && user.getIsSessionUserBlocked()){
            String[] adapterItemsAdmin = new String[]{"Unblock user", "Report User", "Moderator Options"};
            String[] adapterItems = new String[]{"Unblock user", "Report User"};
            String[] stringArray = adapterItems;
            if(AppPreferences.getUserRole() != 0){
               stringArray = adapterItemsAdmin; // if user is moderator/admin show the option to moderate this user as well
            }else {
                stringArray = adapterItems;
            }
            listener = new android.content.DialogInterface.OnClickListener() {
                public void onClick(final android.content.DialogInterface dialog, final int position) {
                    if (position == 0) {
                        unblockUser();
                    } else if (position == 1) {
                        reportUser();

                    }else if(position == 2){
                        // show user moderator options
                        userActions.createAdminDialog(hostActivity, userActions.getAdminOptions(user), AppPreferences.getUser().getId(), user.getId(), null, user).show();

                    }
                }
            };
            dialogBuilder.setItems(stringArray, listener);
        }else {
            String[] adapterItemsAdmin = new String[]{"Block user", "Report User", "Moderator Options"};
            String[] adapterItems = new String[]{"Block user", "Report User"};
            String[] stringArray;
            if(AppPreferences.getUserRole() != 0){
                stringArray = adapterItemsAdmin; // if user is moderator/admin show the option to moderate this user as well
            }else {
                stringArray = adapterItems;
            }
            listener = new android.content.DialogInterface.OnClickListener() {
                public void onClick(final android.content.DialogInterface dialog, final int position) {
                    if (position == 0) {
                        blockUser();
                    } else if (position == 1) {
                        reportUser();
                    }else if(position == 2){
                        // show user moderator options
                        userActions.createAdminDialog(hostActivity, userActions.getAdminOptions(user), AppPreferences.getUser().getId(), user.getId(), null, user).show();

                    }
                }
            };
            dialogBuilder.setItems(stringArray, listener);
        }
        optionsDialog = dialogBuilder.create();
        optionsDialog.show();
    }

    /**
     * Redraws texts, counts, subscribe icon and badge from user. A true argument also loads the
     * pictures, and the argument is passed negated to formatCompact. Example: onCreateView passes
     * true, so formatCompact gets false and Picasso loads both images. The call after the profile
     * response passes false, so formatCompact gets true and the images are kept.
     */
    public void updateViews(boolean primativeUpdate) {
        // The button is only hidden here, never shown. Showing it is left to the fade-in and to
        // unblockUser.
        if(isOwnProfile || user.getIsSessionUserBlocked()){
            subscribeButton.setVisibility(View.GONE);
        }


        // A blocked user gets the red BLOCKED footer, which goToProfile treats as a way into the
        // options menu.
        if(user.getIsSessionUserBlocked()){
            goToProfile.setBackground(getResources().getDrawable(R.drawable.background_rounded_profile_dialog_bottom_red));

            goToProfile.setTextColor(getResources().getColor(R.color.white));
            goToProfile.setText("BLOCKED");
        }else {
            goToProfile.setBackground(getResources().getDrawable(R.drawable.background_rounded_profile_dialog_bottom_states));

            goToProfile.setTextColor(getResources().getColor(R.color.black));
            goToProfile.setText("View Full Profile");
        }

        if(!TextUtils.isEmpty(user.getDisplayName())){
            nameText.setVisibility(View.VISIBLE);
            nameText.setText(user.getDisplayName());
        } else{
            nameText.setVisibility(View.GONE);
        }
        usernameText.setText(user.getUsername());

        // A null or empty location or about-me text takes the disabled branch, which hides those
        // views.
        if (TextUtils.isEmpty(user.getLocation()))
            setLocation(false, null);
        else
            setLocation(true, user.getLocation());
        if (TextUtils.isEmpty(user.getAboutMe()))
            setBio(false, null);
        else
            setBio(true, user.getAboutMe());

        streamCountText.setText(FormatUtils.formatCompact(user.getTotalStreamsCreated(), !primativeUpdate));
        subscribedCountText.setText(FormatUtils.formatCompact(user.getSubscribedToCount(), !primativeUpdate));
        subscribersCountText.setText(FormatUtils.formatCompact(user.getSubscribedByCount(), !primativeUpdate));
        // A null subscription state draws the plus icon, which matches subscribeOnClick
        // subscribing in that case.
        if (user.getIsSessionUserSubscribed() != null) {
            setSubscribeButtonState(user.getIsSessionUserSubscribed());
        } else {
            setSubscribeButtonState(false);
        }


        if(primativeUpdate) {
            String uri = user.getProfilePicUrl();
            // For the viewer's own profile the cached picture URL wins once it is set. On the
            // first draw with no cache, the server URL is stored as the cache.
            if (isOwnProfile) {
                if (AppPreferences.getLoggedInProfilePic() == null) {
                    AppPreferences.setLoggedInProfilePic(uri);
                } else {
                    uri = AppPreferences.getLoggedInProfilePic();
                }
            }
            // The same URL feeds a circular crop for the avatar and a blurred copy for the
            // backdrop, each with its own placeholder.
            Picasso.with(hostActivity)
                    .load(uri)
                    .placeholder(R.drawable.icon_profile_default)
                    .transform(new CircleTransform())
                    .into(circularProfilePic);

            Picasso.with(hostActivity)
                    .load(uri)
                    .placeholder(R.drawable.blurry_profile_placeholder)
                    .transform(new BlurTransformation(hostActivity))
                    .into(blurredBackgroundProfilePic);
        }

        verifiedBadge.setVisibility((user.isAccountVerified()) ? View.VISIBLE : View.GONE);


    }


    /**
     * true shows the check icon for subscribed; false shows the plus icon.
     */
    public void setSubscribeButtonState(boolean state){
        if(state){
            subscribeButton.setBackgroundResource(R.drawable.check_button);

        }else {
            subscribeButton.setBackgroundResource(R.drawable.plus_button);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Both values are needed for the callbacks. A position below 0 disables them, even when a
     * listener is set.
     */
    public void setListener(ResultCallback listener, int listPosition){
        this.listener = listener;
        this.listPosition = listPosition;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Forwards the dismissal to the host activity when it implements OnDismissListener, so the
        // host hears about the dialog closing.
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
