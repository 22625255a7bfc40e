// Stand-in for eventsource-android (tylerjroach.com.eventsource_android) written for this project
// (called members only): a small Server-Sent Events client over HttpURLConnection.
package tylerjroach.com.eventsource_android;

public class MessageEvent {
    public final String data;

    public MessageEvent(String data) {
        this.data = data;
    }
}
