// Stand-in for eventsource-android (tylerjroach.com.eventsource_android) written for this project
// (called members only): a small Server-Sent Events client over HttpURLConnection.
package tylerjroach.com.eventsource_android;

public interface EventSourceHandler {
    void onConnect() throws Exception;

    void onMessage(String event, MessageEvent message) throws Exception;

    void onError(Throwable t);

    void onClosed(boolean willReconnect);
}
