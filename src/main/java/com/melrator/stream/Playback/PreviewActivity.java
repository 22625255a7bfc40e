/*
 * Plays a recorded video file in a loop on a TextureView, with a play/pause button and a
 * scrubbable seek bar. onCreate binds the views, reads the video path and clip id, and builds the
 * seek listener and the discard dialog. onResume creates a MediaPlayer; the surface callback sets
 * its source and prepares it asynchronously. onPrepared starts playback and progress polling, and
 * onStop releases the player. The isPrepared and isActive flags gate the seek and progress code.
 * Uploading asks the service for an upload URL, queues the file and returns to CaptureActivity.
 */
package com.melrator.stream.Playback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrator.stream.ApiRetrofit.AbstractCallback;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Model.CreateClipResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.VideoScaler;
import com.melrator.stream.S3Queue.ClipUploadQueue;
import com.melrator.stream.S3Queue.ClipUploadTask;
import com.melrator.stream.Utils.AppPreferences;

import java.io.File;
import java.io.IOException;

public class PreviewActivity extends AppCompatActivity
        implements TextureView.SurfaceTextureListener {

    /**
     * Created in onResume and released and set to null in onStop, so null means no player exists.
     */
    MediaPlayer mediaPlayer;
    /**
     * Keeps the progress runnable rescheduling itself; cleared in onStop and when the data source
     * cannot be opened.
     */
    boolean isActive = true;
    Runnable progressRunnable;
    Handler handler;
    /**
     * True only after onPrepared; until then play/pause taps and seek drags change nothing.
     */
    boolean isPrepared=false;
    /**
     * Records whether playback was running when a drag began, so it resumes only in that case.
     */
    boolean resumeAfterSeek = false;
    Context context;
    private rx.subscriptions.CompositeSubscription subscriptions;

    String videoLocation;
    AlertDialog discardDialog;

    @Bind(R.id.video_progress)
    SeekBar progressBar;

    @Bind(R.id.preview_texture)
    TextureView textureView;

    @Bind(R.id.discard)
    LinearLayout discard;

    @Bind(R.id.next)
    LinearLayout upload;

    @Bind(R.id.play_pause)
    ImageView playPause;

    @Bind(R.id.uploading)
    ProgressBar uploading;

    private String clipId=null;

    /**
     * Last video size the player reported, reused when the texture resizes; both stay 0 until the
     * first report.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private Surface previewSurface;

    /**
     * Seek target in milliseconds, computed while dragging and applied once on release.
     */
    int seekPosition;

    public PreviewActivity() {
    }

    /**
     * Disables the button to block repeat requests and shows the spinner; UploadSubscriber undoes
     * or finishes this. The subscription joins subscriptions so onDestroy can cancel a pending
     * request.
     */
    @OnClick(R.id.next)
    void uploadVideo() {
        upload.setClickable(false);
        uploading.setVisibility(View.VISIBLE);
        subscriptions.add(ServiceClient.getInstance().getReelService().putClip
                (StreamApiCallbacks.getAuthorizationHeader(), clipId)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new UploadSubscriber()));
    }

    @OnClick(R.id.discard)
    void discardVideo() {
        discardDialog.show();

    }

    @OnClick(R.id.play_pause)
    void playPauseOnClick () {
        // The icon shows the action the next tap performs: play while paused, pause while playing.
        if(mediaPlayer != null && isPrepared)
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPause.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
            }
            else {
                mediaPlayer.start();
                // Looping is set again on each start so replays keep cycling.
                mediaPlayer.setLooping(true);
                playPause.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        subscriptions = new rx.subscriptions.CompositeSubscription();
        clipId = AppPreferences.getEventId();
        // Must run before any bound view is used, such as playPause just below.
        ButterKnife.bind(this);
        Bundle data = this.getIntent().getExtras();
        if(data != null) {
            videoLocation = data.getString("video_location");
        }
        playPause.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
        // A range of 10000 gives seeking a resolution of one ten-thousandth of the clip length.
        progressBar.setMax(10000);
        // setSplitTrack exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            progressBar.setSplitTrack(false);
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(isPrepared == true) {
                    if(fromUser) {
                        // Example: progress 2500 of max 10000 on a 40000 ms clip gives 0.25 *
                        // 40000 = 10000 ms.
                        seekPosition = (int) (((double) progress / progressBar.getMax())
                                * mediaPlayer.getDuration());
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting from the current position means a tap without movement seeks back to
                // the same spot.
                seekPosition = mediaPlayer.getCurrentPosition();
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    resumeAfterSeek = true;
                }
                else {
                    resumeAfterSeek = false;
                }

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking only on release avoids issuing a seek for every progress change during
                // the drag.
                mediaPlayer.seekTo(seekPosition);//set the video to start at 'seekPosition'
                if(mediaPlayer.isPlaying()==false && isPrepared == true && resumeAfterSeek){
                    mediaPlayer.start();
                }

            }
        });
        // If the texture is already available, onResume makes the call itself, because this
        // callback will not fire for it.
        textureView.setSurfaceTextureListener(this);
        discardDialog = createDiscardDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A player exists here only if onStop has not run since the last one was made, so this
        // builds a fresh player after each stop.
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            isPrepared = false;
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(),
                        textureView.getWidth(), textureView.getHeight());
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing this makes the progress runnable stop rescheduling on its next run.
        isActive = false;
        if (mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (discardDialog != null)
            discardDialog.dismiss();
    }

    /**
     * Every 100 ms, sets the bar to position divided by duration, scaled to 10000. For example,
     * 3000 ms of 12000 ms gives 2500. Each call creates a new handler and runnable.
     */
    public void startProgressUpdates(){
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if(isActive) {
                    progressBar.setProgress((int) (((double) mediaPlayer.getCurrentPosition() /
                            mediaPlayer.getDuration()) * 10000));
                    handler.postDelayed(progressRunnable, 100);
                }
                else {
                    handler.removeCallbacks(progressRunnable);
                }
            }
        };
        handler = new Handler();
        handler.post(progressRunnable);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it only asks for confirmation through the discard dialog.
        if (!discardDialog.isShowing())
            discardDialog.show();
    }

    /**
     * Has a single Go Back button, which stops playback, opens CaptureActivity with screen set to
     * reel and finishes this activity.
     */
    private AlertDialog createDiscardDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Discard Video?");
        builder.setMessage("Are you sure you want to go back to the camera? " +
                "You will be unable to upload the video.");
        builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                }

                Intent i = new Intent(context, CaptureActivity.class);
                i.putExtra("screen", "reel");
                startActivity(i);
                PreviewActivity.this.finish();
            }
        });

        return builder.create();
    }

    private void adjustVideoAspect(int mvWidth, int mvHeight) {
        VideoScaler.adjustAspectRatio(textureView, mvWidth, mvHeight);
    }

    /**
     * Wraps the texture in a new Surface, releasing the previous one first. It then sets the file
     * path and surface on the player and prepares it without blocking. If an IOException occurs,
     * isActive is cleared and onPrepared never runs, so isPrepared stays false.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (previewSurface != null) {
            previewSurface.release();
        }
        previewSurface = new Surface(surface);
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoLocation);
            mediaPlayer.setSurface(previewSurface);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                    isActive = true;
                    startProgressUpdates();
                    // Set last, after the progress updates have started.
                    isPrepared=true; // checked by the seek bar handlers
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Log.v("mp wh", width + ", " + height);
                    // Stored so that onSurfaceTextureSizeChanged can rescale with the same video
                    // size.
                    videoWidth = width;
                    videoHeight = height;
                    adjustVideoAspect(width, height);
                }
            });
        } catch (IOException e1) {
            isActive = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Before the player reports a size, this passes 0 by 0.
        adjustVideoAspect(videoWidth, videoHeight);
    }

    /**
     * Returning true means the view releases the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (previewSurface != null) {
            // Releasing only the Surface wrapper leaves the next onSurfaceTextureAvailable free to
            // build a fresh one.
            previewSurface.release();
            previewSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Receives the putClip result on the main thread, as uploadVideo requested.
     */
    public class UploadSubscriber extends AbstractCallback<CreateClipResponse> {

        @Override
        public void onError(Throwable e) {
            // Re-enabled so the user can retry after the error toast.
            upload.setClickable(true);
            if(uploading != null){
                uploading.setVisibility(View.GONE);
            }
            Toast.makeText(context,"Network Error. Please try again", Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onNext(CreateClipResponse createClipResponse) {
            if(uploading != null){
                uploading.setVisibility(View.GONE);
            }
            // The actual file transfer runs through ClipUploadQueue using the URL from the
            // response. The activity then returns to the camera right away, without waiting for
            // the transfer.
            File uploadFile = new File(videoLocation);
            String uploadUrl = createClipResponse.getS3UploadUrl().getUrl();
            ClipUploadTask clipUploadTask = new ClipUploadTask(uploadFile,uploadUrl);
            ClipUploadQueue.getInstance().add(clipUploadTask);
            Toast.makeText(context,"Upload progress can be seen in status bar.", Toast.LENGTH_LONG).show();
            Intent i = new Intent(context, CaptureActivity.class);
            i.putExtra("screen", "reel");
            startActivity(i);
            PreviewActivity.this.finish();
        }
    }
}
