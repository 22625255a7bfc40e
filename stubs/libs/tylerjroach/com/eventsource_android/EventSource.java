// Stand-in for eventsource-android (tylerjroach.com.eventsource_android) written for this project
// (called members only): a small Server-Sent Events client over HttpURLConnection.
package tylerjroach.com.eventsource_android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an event stream on its own thread and hands each event to the handler there. A stream that
 * ends or fails is opened again after the reconnection time (the server's "retry" sets it), sending
 * the last event id, until close().
 */
public class EventSource {
    public static final long DEFAULT_RECONNECTION_TIME_MILLIS = 2000;

    private final URI uri;
    private final EventSourceHandler handler;
    private final Map<String, String> headers;
    private volatile boolean closed;
    private volatile HttpURLConnection connection;
    private Thread worker;
    private long reconnectionTime = DEFAULT_RECONNECTION_TIME_MILLIS;
    private String lastEventId;

    public EventSource(URI uri, EventSourceHandler eventSourceHandler, Map<String, String> headers) {
        this.uri = uri;
        this.handler = eventSourceHandler;
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
    }

    public synchronized void connect() {
        if (worker != null) {
            return;
        }
        closed = false;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                readUntilClosed();
            }
        }, "EventSource " + uri);
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized EventSource close() {
        closed = true;
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
        if (worker != null) {
            worker.interrupt();
        }
        return this;
    }

    private void readUntilClosed() {
        while (!closed) {
            try {
                readStream();
            } catch (Exception e) {
                if (!closed) {
                    handler.onError(e);
                }
            } finally {
                HttpURLConnection open = connection;
                connection = null;
                if (open != null) {
                    open.disconnect();
                }
            }
            if (closed) {
                break;
            }
            handler.onClosed(true);
            try {
                Thread.sleep(reconnectionTime);
            } catch (InterruptedException e) {
                break;
            }
        }
        handler.onClosed(false);
    }

    private void readStream() throws IOException {
        HttpURLConnection open = (HttpURLConnection) uri.toURL().openConnection();
        connection = open;
        open.setRequestProperty("Accept", "text/event-stream");
        open.setRequestProperty("Cache-Control", "no-cache");
        if (lastEventId != null) {
            open.setRequestProperty("Last-Event-ID", lastEventId);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            open.setRequestProperty(header.getKey(), header.getValue());
        }
        open.setReadTimeout(0);
        int status = open.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Event stream " + uri + " answered HTTP " + status);
        }
        deliver(null, null, true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8));
        String eventName = null;
        StringBuilder data = new StringBuilder();
        String line;
        while (!closed && (line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                if (data.length() > 0) {
                    data.setLength(data.length() - 1);
                    deliver(eventName != null ? eventName : "message", data.toString(), false);
                }
                eventName = null;
                data.setLength(0);
                continue;
            }
            if (line.startsWith(":")) {
                continue;
            }
            int colon = line.indexOf(':');
            String field = colon >= 0 ? line.substring(0, colon) : line;
            String value = colon >= 0 ? line.substring(colon + 1) : "";
            if (value.startsWith(" ")) {
                value = value.substring(1);
            }
            if (field.equals("event")) {
                eventName = value;
            } else if (field.equals("data")) {
                data.append(value).append('\n');
            } else if (field.equals("id")) {
                lastEventId = value;
            } else if (field.equals("retry") && value.matches("\\d+")) {
                reconnectionTime = Long.parseLong(value);
            }
        }
    }

    /** Hands on a connect or an event; what the handler throws goes to its onError. */
    private void deliver(String eventName, String data, boolean connected) {
        try {
            if (connected) {
                handler.onConnect();
            } else {
                handler.onMessage(eventName, new MessageEvent(data));
            }
        } catch (Exception e) {
            handler.onError(e);
        }
    }
}
