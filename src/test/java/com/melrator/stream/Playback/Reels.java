package com.melrator.stream.Playback;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;

/**
 * Shared steps of the reel and feed tests: clips uploaded as the app's upload queue does it
 * (POST /v1/clip, then a PUT of a real MP4 to the URL handed back), each then playable by
 * Robolectric's ShadowMediaPlayer as the file the server serves.
 */
public final class Reels {

    private Reels() {
    }

    /** Uploads a clip of the given length for the owner, playable by the test's decoder; returns its id. */
    public static String upload(BackendServer server, BackendServer.User owner, int ms) throws Exception {
        String token = server.issueToken(owner.id).accessToken;
        JsonObject created = new JsonParser().parse(call(server, "POST", "/v1/clip", token, null)).getAsJsonObject();
        HttpURLConnection put = (HttpURLConnection) new URL(
                created.getAsJsonObject("s3UploadUrl").get("url").getAsString()).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(mp4(ms));
        }
        if (put.getResponseCode() != 200) {
            throw new IOException("upload answered " + put.getResponseCode());
        }
        decodable(created.getAsJsonObject("clip").get("hiResUrl").getAsString());
        return created.getAsJsonObject("clip").get("id").getAsString();
    }

    /** A request to the backend as the holder of the token (null: none), with a JSON body or none; returns the answer. */
    public static String call(BackendServer server, String method, String path, String token, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (!method.equals("GET")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A small real MP4 (MPEG-4 video, 160x120, 10 frames a second) of the given length. */
    static byte[] mp4(int ms) throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        try {
            FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 160, 120, 0);
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(10);
            recorder.start();
            Frame frame = new Frame(160, 120, Frame.DEPTH_UBYTE, 3);
            for (int i = 0; i < ms / 100; i++) {
                recorder.record(frame);
            }
            recorder.stop();
            recorder.release();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /**
     * The decoder's part: has ShadowMediaPlayer play what the URL serves, for the length FFmpeg
     * finds in it; the first frame shows 1 ms in (the shadow raises no event at 0).
     */
    static void decodable(String url) throws Exception {
        File file = File.createTempFile("played", ".mp4");
        try (InputStream in = new URL(url).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
            grabber.start();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) (grabber.getLengthInTime() / 1000), 100);
            grabber.release();
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        } finally {
            file.delete();
        }
    }

    /**
     * The item of the list whose view textId shows text, scrolling the list to it and laying it
     * out; null when no item shows it.
     */
    public static View listed(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = listedAt(list, i);
            View shown = item == null ? null : item.findViewById(textId);
            if (shown instanceof TextView && text.contentEquals(((TextView) shown).getText())) {
                return item;
            }
        }
        return null;
    }

    /** The item at the position, scrolling the list to it and laying it out. */
    public static View listedAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
