/*
 * Gets an OAuth2 access token for the account signed in on a GoogleApiClient, off the main thread
 * in an AsyncTask. It checks that token against Google's token info endpoint and fetches a new one
 * once if the server answers invalid_token. The result reaches the TokenCallback on the main
 * thread: a token wrapped in AccessToken, or onTokenCleared when any step of fetching or
 * refreshing failed.
 */
package com.melrator.stream.Api;

import android.app.Activity;
import android.os.AsyncTask;

import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.callback2.TokenCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleAuthHelper {

    /**
     * listener may be null, in which case the result is dropped; activity becomes params[0] and
     * serves as the Context for every GoogleAuthUtil call.
     */
    public static void requestAccessToken(final com.google.android.gms.common.api.GoogleApiClient googleApiClient, Activity activity, final TokenCallback listener) {
        AsyncTask<Activity, Void, String> task = new AsyncTask<Activity, Void, String> () {

            protected String doInBackground(Activity... params) {
                String token = null;

                String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";

                try {
                    token = com.google.android.gms.auth.GoogleAuthUtil.getToken(params[0], com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient), SCOPE);

                    String error = null;
                    HttpClient httpClient = null;
                    // Ask the token info endpoint whether the token is still valid
                    try{
                        String accessToken = token;
                        HttpParams httpParameters = new BasicHttpParams();
                        // Connect and read timeouts are both 20000 ms, so a stalled check gives up
                        // after about 20 seconds in either phase.
                        int timeoutConnection = 20000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                        int timeoutSocket = 20000;
                        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                        // Create client
                        httpClient = new DefaultHttpClient(httpParameters);
                        String userInfoEndpoint = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=" + accessToken;
                        HttpGet httpGet = new HttpGet(userInfoEndpoint);
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        HttpEntity entity = httpResponse.getEntity();

                        // Each line read is appended with a newline, rebuilding the whole JSON
                        // body before it is parsed.
                        BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                        StringBuilder userInfo = new StringBuilder();
                        String line = null;
                        while ((line = rd.readLine()) != null) {
                            userInfo.append(line).append("\n");
                        }
                        rd.close();
                        String tokeninfo = userInfo.toString();

                        JSONTokener jsonTokener = new JSONTokener(tokeninfo);
                        JSONObject jsonObject = new JSONObject(jsonTokener);
                        // getString throws when the response has no error key, as for a valid
                        // token; the empty catch swallows that, so error stays null and the first
                        // token is kept. Network and parse failures take the same path and also
                        // keep the first token.
                        error = jsonObject.getString("error");
                    } catch  (Exception e) {

                    } finally {
                        // Shutting down the connection manager in finally releases the connection
                        // whether the check returned or threw.
                        if (httpClient != null) {
                            httpClient.getConnectionManager().shutdown();
                        }
                    }

                    // Only the exact value invalid_token triggers a refresh; clearing first
                    // matters because getToken would otherwise hand back the same cached token.
                    if (error != null && error.equals("invalid_token")) {
                        // server think that access_token is expired

                        // remove expired token
                        com.google.android.gms.auth.GoogleAuthUtil.clearToken(params[0], token);

                        // try obtain new token
                        token = com.google.android.gms.auth.GoogleAuthUtil.getToken(params[0], com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient), SCOPE);
                    }
                } catch (Exception e) {
                    // Any failure from the first getToken, clearToken or the second getToken lands
                    // here and makes the result null, which onPostExecute reports as
                    // onTokenCleared.
                    e.printStackTrace();
                    token = null;
                }

                return token;
            }

            protected void onPostExecute(String token) {
                if (listener !=null) {
                    if (token != null) {
                        // The second AccessToken argument is always null on this path.
                        listener.onTokenReceived(new AccessToken(token, null));
                    } else {
                        listener.onTokenCleared();
                    }
                }
            }
        };
        // Starts the task; doInBackground reads the activity back as params[0].
        task.execute(activity);
    }
}
