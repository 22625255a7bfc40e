// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import standin.StandInAccount;

/**
 * The stand-in's own part (no such class in Twitter Kit): what Twitter's servers would answer, for
 * the one account set in stubs.twitter.account. Tokens it issued, the tweets posted in this run,
 * and the friends list of the account (its "friends" key) are the state it answers from.
 */
public final class StandInTwitterApi {
    private static final Map<String, Long> issuedTokens = new ConcurrentHashMap<>();
    private static final List<Tweet> timeline = Collections.synchronizedList(new ArrayList<Tweet>());
    private static final AtomicLong lastTweetId = new AtomicLong(System.currentTimeMillis());

    private StandInTwitterApi() {
    }

    /** Signs the set account in with a new token; null when no account is set. */
    public static TwitterSession signIn() {
        StandInAccount account = StandInAccount.of("twitter");
        if (account == null || account.get("id") == null) {
            return null;
        }
        long id = Long.parseLong(account.get("id"));
        TwitterAuthToken token = new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        issuedTokens.put(token.token, id);
        return new TwitterSession(token, id, account.get("screenName"));
    }

    /** The user a session stands for; a session of another user, or an unknown token, is refused. */
    public static User verify(Session<?> session) {
        StandInAccount account = StandInAccount.of("twitter");
        long id = session.getId();
        if (id == 0 && session.getAuthToken() instanceof TwitterAuthToken) {
            Long known = issuedTokens.get(((TwitterAuthToken) session.getAuthToken()).token);
            id = known != null ? known : 0;
        }
        if (account == null || id == 0 || !String.valueOf(id).equals(account.get("id"))) {
            throw new TwitterException("code - 89, message - Invalid or expired token.");
        }
        return new User(account.get("email"), id, account.get("location"),
                account.get("name", account.get("screenName")), account.get("imageUrl"),
                Boolean.parseBoolean(account.get("protected")), account.get("screenName"), account.get("url"));
    }

    public static Tweet post(Session<?> session, String status) {
        User user = verify(session);
        synchronized (timeline) {
            for (Tweet tweet : timeline) {
                if (tweet.user.id == user.id && tweet.text.equals(status)) {
                    throw new TwitterException("code - 187, message - Status is a duplicate.");
                }
            }
            Tweet tweet = new Tweet(String.valueOf(lastTweetId.incrementAndGet()), status, user);
            timeline.add(tweet);
            return tweet;
        }
    }

    /** Test hook of the stand-in: the tweets posted in this run, oldest first. */
    public static List<Tweet> timeline() {
        synchronized (timeline) {
            return new ArrayList<>(timeline);
        }
    }

    public static Tweet retweet(Session<?> session, long id) {
        User user = verify(session);
        synchronized (timeline) {
            for (Tweet tweet : timeline) {
                if (tweet.idStr.equals(String.valueOf(id))) {
                    return post(session, "RT @" + tweet.user.screenName + ": " + tweet.text);
                }
            }
        }
        throw new TwitterException("code - 144, message - No status found with that ID.");
    }

    /** Runs a call and hands its outcome to the callback on the main thread, as Twitter Kit does. */
    public static <T> void deliver(final Callback<T> callback, Callable<T> call) {
        Runnable outcome;
        try {
            final T data = call.call();
            outcome = new Runnable() {
                @Override
                public void run() {
                    callback.success(new Result<T>(data, null));
                }
            };
        } catch (final Exception e) {
            outcome = new Runnable() {
                @Override
                public void run() {
                    callback.failure(e instanceof TwitterException ? (TwitterException) e : new TwitterException(e.getMessage()));
                }
            };
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(outcome);
        }
    }

    /** A Retrofit client that answers the REST calls of a session's services in process. */
    static Client client(final Session<?> session) {
        return new Client() {
            @Override
            public Response execute(Request request) throws IOException {
                String url = request.getUrl();
                String path = url.replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*$", "");
                if (request.getMethod().equals("GET") && path.equals("/1.1/friends/ids.json")) {
                    return friendIds(url, session);
                }
                return json(url, 404, "Not Found", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
            }
        };
    }

    private static Response friendIds(String url, Session<?> session) {
        try {
            User user = verify(session);
            long userId = Long.parseLong(query(url, "user_id", String.valueOf(user.id)));
            long cursor = Long.parseLong(query(url, "cursor", "-1"));
            int count = Integer.parseInt(query(url, "count", "5000"));
            String[] friends = userId == user.id ? StandInAccount.of("twitter").list("friends") : new String[0];
            int start = (int) Math.max(cursor, 0);
            int end = Math.min(friends.length, start + count);
            JsonArray ids = new JsonArray();
            for (int i = start; i < end; i++) {
                ids.add(new Gson().toJsonTree(Long.parseLong(friends[i])));
            }
            JsonObject body = new JsonObject();
            body.add("ids", ids);
            body.addProperty("next_cursor", end < friends.length ? end : 0);
            body.addProperty("previous_cursor", start > 0 ? -start : 0);
            return json(url, 200, "OK", body.toString());
        } catch (TwitterException e) {
            return json(url, 401, "Unauthorized", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        }
    }

    private static String query(String url, String name, String fallback) {
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return fallback;
    }

    private static Response json(String url, int status, String reason, String body) {
        return new Response(url, status, reason, new ArrayList<Header>(),
                new TypedByteArray("application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)));
    }
}
