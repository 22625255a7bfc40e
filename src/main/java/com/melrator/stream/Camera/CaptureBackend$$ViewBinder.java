/*
 * Connects the views of a CaptureBackend layout to that object's fields, and sends taps on many of
 * them to its handler methods. bind finds each view by resource id through the given finder, casts
 * it to the field's type and stores it on the target. For clickable controls it also attaches a
 * debounced listener that calls a no-argument method on that same target. unbind later sets each
 * of those fields back to null, so bind must run before the fields are read. The binder keeps no
 * state of its own between calls; everything it touches lives on the target.
 */
package com.melrator.stream.Camera;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.melrator.stream.R;
import com.melrator.stream.Views.CircularProgressView;
import com.melrator.stream.Views.RightTriangleView;
import com.melrator.stream.Views.VerticalTextView;
import com.todddavies.components.progressbar.ProgressWheel;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionsMenu;

/**
 * The class is generic over T so one binder serves CaptureBackend and any subclass. Because it
 * writes the target's fields and calls its handlers directly from this package, none of those
 * members can be private.
 */
public class CaptureBackend$$ViewBinder<T extends CaptureBackend>
        implements ButterKnife.ViewBinder<T> {
    /**
     * Each view gets one required lookup. findRequiredView fails with an exception whose message
     * carries the quoted description if source has no view with that id, and castView fails in the
     * same way if the view is not of the field's type. Nothing is rolled back, so a failure
     * partway leaves the earlier fields set and the later ones null. source is whatever the finder
     * knows how to search, such as an activity or a root view.
     */
    @Override
    public void bind(final ButterKnife.Finder finder,
                     final T target, Object source) {
        // One scratch variable is reused by every block. Each block overwrites it before using it,
        // so inside a block it always refers to the view just found for that block.
        View view;
        // The description string is used only in the error message when a lookup or cast fails.
        // Renaming a field without editing this text makes errors misleading but changes no
        // behaviour.
        view = finder.findRequiredView(source, R.id.root_start_container,
                "field 'rootStartContainer'");
        // castView gets the same id and description. A layout that declares, say, a LinearLayout
        // at this id is then reported with the id and field name rather than as a bare
        // ClassCastException.
        target.rootStartContainer = (RelativeLayout) finder
                .castView(view,R.id.root_start_container,"field 'rootStartContainer'");

        // The root, live and save start containers are three separate RelativeLayouts found one
        // after another. If one of them is missing, bind stops there and no view after it is
        // bound.
        view = finder.findRequiredView(source, R.id.live_start_container,
                "field 'liveStartContainer'");
        target.liveStartContainer = (RelativeLayout) finder
                .castView(view, R.id.live_start_container,"field 'liveStartContainer'");

        view = finder.findRequiredView(source, R.id.save_start_container,
                "field 'saveStartContainer'");
        target.saveStartContainer = (RelativeLayout) finder.castView(view,
                R.id.save_start_container,"field 'saveStartContainer'");

        // ProgressWheel is a third-party widget. The cast passes only if the layout declares that
        // class, or a subclass of it, at this id.
        view = finder.findRequiredView(source, R.id.save_progress_wheel,
                "field 'saveProgressWheel'");
        target.saveProgressWheel = (ProgressWheel) finder.castView(view,
                R.id.save_progress_wheel, "field 'saveProgressWheel'");

        // When a view is both a field and a click target, the lookup description names both. The
        // cast description below names only the field, because only the field assignment depends
        // on the cast.
        view = finder.findRequiredView(source, R.id.discard,
                "field 'discardButton' and method 'discardOnClick'");
        target.discardButton = (LinearLayout) finder.castView(view,
                R.id.discard, "field 'discardButton'");
        // The listener goes on view, the same object just stored in the field, so the field and
        // the click target are always one view. DebouncingOnClickListener ignores a tap that
        // arrives before its posted re-enable has run, so a fast double tap calls discardOnClick
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The handler takes no arguments, so the clicked view p0 is dropped.
                // discardOnClick must read any view state it needs from the target's fields.
                target.discardOnClick();
            }
        });

        view = finder.findRequiredView(source, R.id.next,
                "field 'nextButton' and method 'nextOnClick'");
        target.nextButton = (LinearLayout) finder.castView(view,
                R.id.next, "field 'nextButton'");
        // This is the same pattern as discard. The anonymous listener captures the final target,
        // so it keeps calling nextOnClick on this instance for as long as the view holds the
        // listener.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.nextOnClick();
            }
        });

        // DrawerLayout here is the support-library class. The layout must declare that class, not
        // a look-alike, for the cast to pass.
        view = finder.findRequiredView(source, R.id.drawer_layout,
                "field 'drawerLayout'");
        target.drawerLayout = (DrawerLayout) finder.castView(view,
                R.id.drawer_layout, "field 'drawerLayout'");

        // The RecyclerView is only stored here. This binder attaches no adapter or layout manager,
        // so the target must set those up before any chat items can appear.
        view = finder.findRequiredView(source, R.id.chat_recycler,
                "field 'chatRecyclerView'");
        target.chatRecyclerView = (RecyclerView) finder.castView(view,
                R.id.chat_recycler, "field 'chatRecyclerView'");

        // cameraPreview is bound as a plain FrameLayout container, and this binder adds no
        // children to it.
        view = finder.findRequiredView(source, R.id.camera_preview,
                "field 'cameraPreview'");
        target.cameraPreview = (FrameLayout) finder.castView(view,
                R.id.camera_preview, "field 'cameraPreview'");

        view = finder.findRequiredView(source, R.id.box_details,
                "field 'detailsBox'");
        target.detailsBox = (LinearLayout) finder.castView(view,
                R.id.box_details, "field 'detailsBox'");

        // The capture button and its inner and outer rings are three ImageButtons with separate
        // ids. None of them gets a listener here, so any tap handling for capture has to be wired
        // by the target itself.
        view = finder.findRequiredView(source, R.id.record,
                "field 'captureButton'");
        target.captureButton = (ImageButton) finder.castView(view,
                R.id.record, "field 'captureButton'");

        view = finder.findRequiredView(source, R.id.record_inner_ring,
                "field 'captureButtonInnerRing'");
        target.captureButtonInnerRing = (ImageButton) finder.castView(view,
                R.id.record_inner_ring, "field 'captureButtonInnerRing'");

        view = finder.findRequiredView(source, R.id.record_outer_ring,
                "field 'captureButtonOuterRing'");
        target.captureButtonOuterRing = (ImageButton) finder.castView(view,
                R.id.record_outer_ring, "field 'captureButtonOuterRing'");

        view = finder.findRequiredView(source, R.id.live_bar,
                "field 'liveBar' and method 'liveBarOnClick'");
        target.liveBar = (LinearLayout) finder.castView(view,
                R.id.live_bar, "field 'liveBar'");
        // liveBar is a LinearLayout, yet it still takes clicks: any View accepts an
        // OnClickListener. Taps go to liveBarOnClick through the same debounce.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.liveBarOnClick();
            }
        });

        // The menu's expand button is bound apart from the menu itself, which comes next. Its id
        // must resolve to the FloatingActionButton class of the expandable action button library,
        // not the support-library class of the same simple name.
        view = finder.findRequiredView(source,
                R.id.fab_expand_menu_button,"field 'floatingActionsExpandButton'");
        target.floatingActionsExpandButton = (FloatingActionButton) finder
                .castView(view, R.id.fab_expand_menu_button, "field 'floatingActionsExpandButton'");

        view = finder.findRequiredView(source,
                R.id.multiple_actions,
                "field 'floatingActionsMenu'");
        // The menu gets no listener from this binder, so opening and closing it is handled by the
        // menu widget or by the target.
        target.floatingActionsMenu = (FloatingActionsMenu) finder
                .castView(view, R.id.multiple_actions, "field 'floatingActionsMenu'");

        view = finder.findRequiredView(source,
                R.id.button_torch,
                "field 'torchButton' and method 'torchOnClick'");
        target.torchButton = (FloatingActionButton) finder
                .castView(view, R.id.button_torch, "field 'torchButton'");
        // The torch button here and its pre-reel and pre-stream variants below each get their own
        // listener, but all three call torchOnClick. That method therefore cannot tell which of
        // the three was tapped.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.torchOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_torch_pre_reel,
                "field 'torchButtonPreReel' and method 'torchOnClick'");
        target.torchButtonPreReel = (FloatingActionButton) finder
                .castView(view, R.id.button_torch_pre_reel, "field 'torchButtonPreReel'");
        // This is the second of the three torch listeners; it routes to torchOnClick just like the
        // first.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.torchOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_torch_pre_stream,
                "field 'torchButtonPreStream' and method 'torchOnClick'");
        target.torchButtonPreStream = (FloatingActionButton) finder
                .castView(view, R.id.button_torch_pre_stream, "field 'torchButtonPreStream'");
        // This is the third torch listener. Renaming torchOnClick means changing all three call
        // sites together.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.torchOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_location,
                "field 'locationButton' and method 'locationOnClick'");
        target.locationButton = (FloatingActionButton) finder
                .castView(view, R.id.button_location, "field 'locationButton'");
        // The two location buttons do not share a handler. This one calls locationOnClick, while
        // the pre-stream one below calls preStreamLocationOnClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.locationOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_location_pre_stream,
                "field 'locationButtonPreStream' and method 'preStreamLocationOnClick'");
        target.locationButtonPreStream = (FloatingActionButton) finder
                .castView(view, R.id.button_location_pre_stream, "field 'locationButtonPreStream'");
        // The pre-stream location button has its own handler, preStreamLocationOnClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.preStreamLocationOnClick();
            }
        });


        view = finder.findRequiredView(source,
                R.id.button_share,
                "field 'shareButton' and method 'shareOnClick'");
        target.shareButton = (FloatingActionButton) finder
                .castView(view, R.id.button_share, "field 'shareButton'");
        // share and snapshot each have one button and one matching handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_snapshot,
                "field 'snapshotButton' and method 'snapshotOnClick'");
        target.snapshotButton = (FloatingActionButton) finder
                .castView(view, R.id.button_snapshot, "field 'snapshotButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.snapshotOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_save,
                "field 'saveToDeviceButton' and method 'saveToDeviceOnClick'");
        target.saveToDeviceButton = (FloatingActionButton) finder
                .castView(view, R.id.button_save, "field 'saveToDeviceButton'");
        // Save routing is split. saveToDeviceButton and saveToDevicePreStream both call
        // saveToDeviceOnClick, while saveToDevicePreReel calls saveReelToDeviceOnClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveToDeviceOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_save_pre_reel,
                "field 'saveToDevicePreReel' and method 'saveReelToDeviceOnClick'");
        target.saveToDevicePreReel = (FloatingActionButton) finder
                .castView(view, R.id.button_save_pre_reel, "field 'saveToDevicePreReel'");
        // The pre-reel save button is the only one of the three save buttons that calls
        // saveReelToDeviceOnClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveReelToDeviceOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_save_pre_stream,
                "field 'saveToDevicePreStream' and method 'saveToDeviceOnClick'");
        target.saveToDevicePreStream = (FloatingActionButton) finder
                .castView(view, R.id.button_save_pre_stream, "field 'saveToDevicePreStream'");
        // This button shares saveToDeviceOnClick with saveToDeviceButton, so that handler sees no
        // difference between them.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveToDeviceOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_chat_floating,
                "field 'chatButton' and method 'chatOnClick'");
        target.chatButton = (FloatingActionButton) finder
                .castView(view, R.id.button_chat_floating, "field 'chatButton'");
        // The floating chat button is stored as chatButton but found at R.id.button_chat_floating.
        // Field and id names differ here, so search by id when editing the layout.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.chatOnClick();
            }
        });

        // topActionLayout is a container bound with no listener.
        view = finder.findRequiredView(source,
                R.id.top_action_layout,
                "field 'topActionLayout'");
        target.topActionLayout = (RelativeLayout) finder.castView(view,
                R.id.top_action_layout, "field 'topActionLayout'");

        view = finder.findRequiredView(source,
                R.id.button_selfie,
                "field 'selfieButton' and method 'selfieOnClick'");
        target.selfieButton = (FloatingActionButton) finder
                .castView(view, R.id.button_selfie, "field 'selfieButton'");
        // The selfie button here and its pre-reel and pre-stream variants all share selfieOnClick,
        // as the torch buttons do.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.selfieOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_selfie_pre_reel,
                "field 'selfieButtonPreReel' and method 'selfieOnClick'");
        target.selfieButtonPreReel = (FloatingActionButton) finder
                .castView(view, R.id.button_selfie_pre_reel, "field 'selfieButtonPreReel'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.selfieOnClick();
            }
        });

        view = finder.findRequiredView(source,
                R.id.button_selfie_pre_stream,
                "field 'selfieButtonPreStream' and method 'selfieOnClick'");
        target.selfieButtonPreStream = (FloatingActionButton) finder
                .castView(view, R.id.button_selfie_pre_stream, "field 'selfieButtonPreStream'");
        // This is the last of the three selfie listeners, all calling the same handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.selfieOnClick();
            }
        });

        // The two autopost buttons are bound without listeners, so this binder routes none of
        // their taps.
        view = finder.findRequiredView(source,
                R.id.button_twitter_autopost,
                "field 'twitterAutopostButton'");
        target.twitterAutopostButton = (FloatingActionButton) finder
                .castView(view, R.id.button_twitter_autopost, "field 'twitterAutopostButton'");

        view = finder.findRequiredView(source,
                R.id.button_facebook_autopost,
                "field 'facebookAutopostButton'");
        target.facebookAutopostButton = (FloatingActionButton) finder
                .castView(view, R.id.button_facebook_autopost, "field 'facebookAutopostButton'");

        // border has the same name for field and id, and is cast to FrameLayout.
        view = finder.findRequiredView(source,R.id.border, "field 'border'");
        target.border = (FrameLayout) finder.castView(view,R.id.border, "field 'border'");

        // The field named progressWheel holds a CircularProgressView found at
        // R.id.progress_spinner. It is a different view, and a different type, from
        // saveProgressWheel above.
        view = finder.findRequiredView(source,
                R.id.progress_spinner,
                "field 'progressWheel'");
        target.progressWheel = (CircularProgressView) finder
                .castView(view, R.id.progress_spinner, "field 'progressWheel'");

        // The timer, viewers and likes texts are plain TextViews. This binder sets no text on
        // them; it only stores them.
        view = finder.findRequiredView(source, R.id.timer_text, "field 'timerView'");
        target.timerView = (TextView) finder.castView(view, R.id.timer_text, "field 'timerView'");

        view = finder.findRequiredView(source, R.id.viewers_text, "field 'viewersText'");
        target.viewersText = (TextView) finder.castView(view, R.id.viewers_text, "field 'viewersText'");

        view = finder.findRequiredView(source, R.id.likes_text, "field 'likesText'");
        target.likesText = (TextView) finder.castView(view, R.id.likes_text, "field 'likesText'");

        // RotateLayout comes from the rotate_layout library. This frame, the text view and the
        // got-it button after it are bound as three separate fields.
        view = finder.findRequiredView(source,
                R.id.orientation_warning_frame,
                "field 'orientationWarningFrame'");
        target.orientationWarningFrame = (RotateLayout) finder
                .castView(view, R.id.orientation_warning_frame, "field 'orientationWarningFrame'");

        // The id orientationTv is camel-cased, unlike most ids here. Layout edits must keep that
        // exact spelling or bind fails at this line.
        view = finder.findRequiredView(source, R.id.orientationTv, "field 'orientationTextView'");
        target.orientationTextView = (TextView) finder
                .castView(view, R.id.orientationTv, "field 'orientationTextView'");

        view = finder.findRequiredView(source,
                R.id.got_it, "field 'gotIt' and method 'gotItOnClick'");
        target.gotIt = (Button) finder.castView(view, R.id.got_it, "field 'gotIt'");
        // gotIt is a plain framework Button, and its taps go to gotItOnClick through the same
        // debounce.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.gotItOnClick();
            }
        });

        // chatBadgeView takes the found view without castView, so any View at this id is accepted
        // and no type check can fail here.
        view = finder.findRequiredView(source, R.id.chat_badge, "field 'chatBadgeView'");
        target.chatBadgeView = view;

        // The chat input row is bound as four fields with no listeners: the text field, the send
        // button, its progress indicator and the limit text. sendChat is a button, but this binder
        // does not trigger sending.
        view = finder.findRequiredView(source, R.id.chat_edit_text, "field 'chatEditText'");
        target.chatEditText = (EditText) finder.castView(view, R.id.chat_edit_text, "field 'chatEditText'");

        view = finder.findRequiredView(source, R.id.submit_message, "field 'sendChat'");
        target.sendChat = (ImageButton) finder.castView(view, R.id.submit_message, "field 'sendChat'");

        // sendProgress is a second CircularProgressView, separate from progressWheel, found at
        // R.id.send_loading.
        view = finder.findRequiredView(source, R.id.send_loading, "field 'sendProgress'");
        target.sendProgress = (CircularProgressView) finder.castView(view, R.id.send_loading, "field 'sendProgress'");

        view = finder.findRequiredView(source, R.id.limit, "field 'messageLimit'");
        target.messageLimit = (TextView) finder.castView(view, R.id.limit, "field 'messageLimit'");

        // currentViewers and totalViewers are found at watch_current and watch_total. These are
        // distinct from viewersText above, which sits at R.id.viewers_text.
        view = finder.findRequiredView(source, R.id.watch_current, "field 'currentViewers'");
        target.currentViewers = (TextView) finder.castView(view, R.id.watch_current, "field 'currentViewers'");

        view = finder.findRequiredView(source, R.id.watch_total, "field 'totalViewers'");
        target.totalViewers = (TextView) finder.castView(view, R.id.watch_total, "field 'totalViewers'");

        // The detail likes, location text and location icon are three separate fields with no
        // listeners.
        view = finder.findRequiredView(source, R.id.details_likes, "field 'detailLikes'");
        target.detailLikes = (TextView) finder.castView(view, R.id.details_likes, "field 'detailLikes'");

        view = finder.findRequiredView(source, R.id.details_location, "field 'detailLocation'");
        target.detailLocation = (TextView) finder.castView(view, R.id.details_location, "field 'detailLocation'");

        view = finder.findRequiredView(source, R.id.details_location_icon, "field 'detailLocationIcon'");
        target.detailLocationIcon = (ImageView) finder.castView(view, R.id.details_location_icon, "field 'detailLocationIcon'");

        // The notify-location layout, icon and text are bound in that order. unbind clears them in
        // a different order, which is harmless because each assignment stands alone.
        view = finder.findRequiredView(source, R.id.notify_location_layout, "field 'notifyLocationLayout'");
        target.notifyLocationLayout = (RelativeLayout) finder.castView(view, R.id.notify_location_layout, "field 'notifyLocationLayout'");

        view = finder.findRequiredView(source, R.id.notify_location_icon, "field 'notifyLocationImage'");
        target.notifyLocationImage = (ImageView) finder.castView(view, R.id.notify_location_icon, "field 'notifyLocationImage'");

        view = finder.findRequiredView(source, R.id.notify_location_text, "field 'notifyLocationText'");
        target.notifyLocationText = (TextView) finder.castView(view, R.id.notify_location_text, "field 'notifyLocationText'");

        // The pre-stream save text and icon and the pre-reel save text are labels only, with no
        // listeners; the save buttons above handle the taps.
        view = finder.findRequiredView(source, R.id.text_save_pre_stream, "field 'savePreStreamText'");
        target.savePreStreamText = (TextView) finder.castView(view, R.id.text_save_pre_stream, "field 'savePreStreamText'");

        view = finder.findRequiredView(source, R.id.save_icon_pre_stream, "field 'savePreStreamIcon'");
        target.savePreStreamIcon = (ImageView) finder.castView(view, R.id.save_icon_pre_stream, "field 'savePreStreamIcon'");

        view = finder.findRequiredView(source, R.id.text_save_pre_reel, "field 'savePreReelText'");
        target.savePreReelText = (TextView) finder.castView(view, R.id.text_save_pre_reel, "field 'savePreReelText'");

        // The autopost text fields are bound apart from the autopost buttons and likewise get no
        // listeners.
        view = finder.findRequiredView(source, R.id.text_twitter_pre_stream, "field 'twitterAutopostPreStreamText'");
        target.twitterAutopostPreStreamText = (TextView) finder.castView(view, R.id.text_twitter_pre_stream, "field 'twitterAutopostPreStreamText'");

        view = finder.findRequiredView(source, R.id.text_facebook_pre_stream, "field 'facebookAutopostPreStreamText'");
        target.facebookAutopostPreStreamText = (TextView) finder.castView(view, R.id.text_facebook_pre_stream, "field 'facebookAutopostPreStreamText'");

        // The likes ListView is only stored here, and no adapter is set by this binder.
        view = finder.findRequiredView(source, R.id.view_likes_container_listview, "field 'viewLikesContainerListView'");
        target.viewLikesContainerListView = (ListView) finder.castView(view, R.id.view_likes_container_listview, "field 'viewLikesContainerListView'");

        // discardIcon and nextIcon are bound apart from the discardButton and nextButton layouts
        // and get no listeners of their own.
        view = finder.findRequiredView(source, R.id.discardIcon, "field 'discardIcon'");
        target.discardIcon = (ImageView) finder.castView(view, R.id.discardIcon, "field 'discardIcon'");

        view = finder.findRequiredView(source, R.id.nextIcon, "field 'nextIcon'");
        target.nextIcon = (ImageView) finder.castView(view, R.id.nextIcon, "field 'nextIcon'");

        // As with chatBadgeView, no cast is made, so this lookup can fail only if the id is
        // missing.
        view = finder.findRequiredView(source, R.id.right_actions_background, "field 'rightActionsBackground'");
        target.rightActionsBackground = view;

        // textSliderBox is found at R.id.indicator_text_box; field and id names differ.
        view = finder.findRequiredView(source, R.id.indicator_text_box, "field 'textSliderBox'");
        target.textSliderBox = (RelativeLayout) finder.castView(view, R.id.indicator_text_box, "field 'textSliderBox'");

        // VerticalTextView is a custom view from this app's Views package. The live and reel
        // indicator texts must both be declared with that class.
        view = finder.findRequiredView(source, R.id.live_indicator_text, "field 'liveIndicatorText'");
        target.liveIndicatorText = (VerticalTextView) finder.castView(view, R.id.live_indicator_text, "field 'liveIndicatorText'");

        view = finder.findRequiredView(source, R.id.reel_indicator_text, "field 'reelIndicatorText'");
        target.reelIndicatorText = (VerticalTextView) finder.castView(view, R.id.reel_indicator_text, "field 'reelIndicatorText'");

        // rootStartMinusToggle and startContainerToggle are bound with no listener, unlike most of
        // the controls in this layout.
        view = finder.findRequiredView(source, R.id.root_start_minus_toggle, "field 'rootStartMinusToggle'");
        target.rootStartMinusToggle = (RelativeLayout) finder.castView(view, R.id.root_start_minus_toggle, "field 'rootStartMinusToggle'");

        view = finder.findRequiredView(source, R.id.toggle_start_container, "field 'startContainerToggle'");
        target.startContainerToggle = (ImageView) finder.castView(view, R.id.toggle_start_container, "field 'startContainerToggle'");

        // streamTitleEditText is found at R.id.stream_title. This binder reads no text from it.
        view = finder.findRequiredView(source, R.id.stream_title, "field 'streamTitleEditText'");
        target.streamTitleEditText = (EditText) finder.castView(view, R.id.stream_title, "field 'streamTitleEditText'");

        // The reel and stream triangles are two RightTriangleView instances at separate ids.
        view = finder.findRequiredView(source, R.id.triangle_view_reel, "field 'reelTriangle'");
        target.reelTriangle = (RightTriangleView) finder.castView(view, R.id.triangle_view_reel, "field 'reelTriangle'");

        view = finder.findRequiredView(source, R.id.triangle_view_stream, "field 'streamTriangle'");
        target.streamTriangle = (RightTriangleView) finder.castView(view, R.id.triangle_view_stream, "field 'streamTriangle'");

        view = finder.findRequiredView(source, R.id.text_indicator_column, "field 'textIndicatorColumn'");
        target.textIndicatorColumn = (LinearLayout) finder.castView(view, R.id.text_indicator_column, "field 'textIndicatorColumn'");

        view = finder.findRequiredView(source, R.id.details_title, "field 'detailsTitle'");
        target.detailsTitle = (TextView) finder.castView(view, R.id.details_title, "field 'detailsTitle'");

        view = finder.findRequiredView(source, R.id.text_live_title, "field 'liveTitlePreStream'");
        target.liveTitlePreStream = (TextView) finder.castView(view, R.id.text_live_title, "field 'liveTitlePreStream'");

        view = finder.findRequiredView(source, R.id.text_save_title, "field 'saveTitlePreStream'");
        target.saveTitlePreStream = (TextView) finder.castView(view, R.id.text_save_title, "field 'saveTitlePreStream'");

        // The field save36PreStream keeps the name of its id, R.id.text_save_36.
        view = finder.findRequiredView(source, R.id.text_save_36, "field 'save36PreStream'");
        target.save36PreStream = (TextView) finder.castView(view, R.id.text_save_36, "field 'save36PreStream'");

        view = finder.findRequiredView(source, R.id.live_mode_not_available, "field 'liveModeUnavailablePreStream'");
        target.liveModeUnavailablePreStream = (TextView) finder.castView(view, R.id.live_mode_not_available, "field 'liveModeUnavailablePreStream'");

        view = finder.findRequiredView(source, R.id.stream_available_layout, "field 'streamAvailableLayout'");
        target.streamAvailableLayout = (RelativeLayout) finder.castView(view, R.id.stream_available_layout, "field 'streamAvailableLayout'");

        // uiLayout is the last lookup. Since every lookup is required, reaching the end of bind
        // means every view was found and cast.
        view = finder.findRequiredView(source, R.id.ui_layout, "field 'uiLayout'");
        target.uiLayout = (RelativeLayout) finder.castView(view, R.id.ui_layout, "field 'uiLayout'");

    }

    /**
     * unbind does no lookups, so it cannot fail on a missing view. It only sets each field that
     * bind assigned back to null, which drops the target's references to those views. Code on the
     * target that reads these fields after this call sees null until bind runs again.
     */
    @Override
    public void unbind(T target) {
        // The order here follows bind only loosely. That does not matter, because each assignment
        // is independent of the others.
        target.rootStartContainer = null;
        target.liveStartContainer = null;
        target.saveStartContainer = null;
        target.saveProgressWheel = null;
        target.discardButton = null;
        target.nextButton = null;
        target.drawerLayout = null;
        target.chatRecyclerView = null;
        target.cameraPreview = null;
        target.detailsBox = null;
        target.captureButton = null;
        target.captureButtonInnerRing = null;
        target.captureButtonOuterRing = null;
        target.liveBar = null;
        target.floatingActionsExpandButton = null;
        target.floatingActionsMenu = null;
        target.torchButton = null;
        target.torchButtonPreReel = null;
        target.torchButtonPreStream = null;
        target.locationButton = null;
        target.locationButtonPreStream = null;
        target.shareButton = null;
        target.snapshotButton = null;
        target.saveToDeviceButton = null;
        target.saveToDevicePreReel = null;
        target.saveToDevicePreStream = null;
        target.chatButton = null;
        target.topActionLayout = null;
        target.selfieButton = null;
        target.selfieButtonPreReel = null;
        target.selfieButtonPreStream = null;
        target.twitterAutopostButton = null;
        target.facebookAutopostButton = null;
        target.progressWheel = null;
        target.timerView = null;
        target.viewersText = null;
        target.likesText = null;
        target.orientationWarningFrame = null;
        target.orientationTextView = null;
        target.gotIt = null;
        // chatBadgeView and rightActionsBackground were bound without a cast, but they are cleared
        // the same way as the cast fields.
        target.chatBadgeView = null;
        target.chatEditText = null;
        target.sendChat = null;
        target.sendProgress = null;
        target.messageLimit = null;
        target.currentViewers = null;
        target.totalViewers = null;
        target.detailLikes = null;
        target.detailLocation = null;
        target.detailLocationIcon = null;
        target.border = null;
        target.savePreStreamText = null;
        target.savePreReelText = null;
        target.savePreStreamIcon = null;
        target.notifyLocationImage = null;
        target.notifyLocationLayout = null;
        target.notifyLocationText = null;
        target.twitterAutopostPreStreamText = null;
        target.facebookAutopostPreStreamText = null;

        // The likes list, the icons and the indicator fields are cleared here, matching their
        // bindings near the end of bind.
        target.viewLikesContainerListView = null;
        target.discardIcon = null;
        target.nextIcon = null;
        target.rightActionsBackground = null;
        target.textSliderBox = null;
        target.liveIndicatorText = null;
        target.reelIndicatorText = null;

        target.rootStartMinusToggle = null;
        target.startContainerToggle = null;
        target.streamTitleEditText = null;
        target.reelTriangle = null;
        target.streamTriangle = null;
        target.textIndicatorColumn = null;

        // These last assignments clear the pre-stream title texts and the two outer layouts,
        // ending with uiLayout, the final field that bind sets.
        target.detailsTitle = null;
        target.liveTitlePreStream = null;
        target.saveTitlePreStream = null;
        target.save36PreStream = null;
        target.liveModeUnavailablePreStream = null;
        target.streamAvailableLayout = null;
        target.uiLayout = null;
    }
}
