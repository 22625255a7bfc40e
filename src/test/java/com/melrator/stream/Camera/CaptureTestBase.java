package com.melrator.stream.Camera;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import backend.BackendServer;

/**
 * Capture screen tests: the phone of {@link CaptureRig}, a signed-in streamer who opens the
 * capture screen from the main screen's drawer, and requests to the backend stand-in as other
 * users (viewers, likers, an admin).
 */
public abstract class CaptureTestBase extends AppTestBase {

    protected CaptureRig rig;

    @Before
    public final void phone() throws Exception {
        CaptureRig.install();
    }

    @After
    public final void putDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    /** Signs in as a new user and opens the capture screen through the drawer item. */
    protected CaptureActivity openCapture(String username, int navItem) {
        server.addUser(username, "secret", 0);
        signIn(username, "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rig = CaptureRig.open(main, navItem);
        return rig.activity();
    }

    /** Opens the capture screen and taps the record button: the stream goes live. */
    protected CaptureActivity goLive(String username) {
        CaptureActivity capture = openCapture(username, R.id.nav_stre_am);
        capture.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("the stream to go live", () -> CaptureBackend.streaming);
        return capture;
    }

    protected static List<BackendServer.Stream> streamsOf(String username) {
        List<BackendServer.Stream> list = new ArrayList<>();
        synchronized (server) {
            for (BackendServer.Stream s : server.streams.values()) {
                if (s.userId.equals(server.user(username).id)) list.add(s);
            }
        }
        return list;
    }

    /** The user's one stream. */
    protected static BackendServer.Stream streamOf(String username) {
        return streamsOf(username).get(0);
    }

    /** A new user of the backend with a token, for requests made as someone else. */
    protected static String tokenOfNewUser(String username, int role) {
        return server.issueToken(server.addUser(username, "secret", role).id).accessToken;
    }

    /** A request to the backend with a JSON body (null: none); returns the answer's body. */
    protected static String call(String method, String path, String token, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A viewer who opens the stream's event feed and keeps it open, as a watching phone does. */
    protected static Thread watch(String streamId, String token) {
        Thread viewer = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1/event-feed/stream/" + streamId
                        + "?viewer=true").openConnection();
                c.setRequestProperty("Authorization", "Bearer " + token);
                try (InputStream in = c.getInputStream()) {
                    while (in.read() >= 0) {
                        // the feed runs until the stream ends
                    }
                }
            } catch (IOException ignored) {
                // the feed closed
            }
        }, "viewer");
        viewer.setDaemon(true);
        viewer.start();
        return viewer;
    }
}
