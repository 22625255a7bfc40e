// Stand-in for Google Play Services 8.4 plus (com.google.android.gms.plus) written for this project
// (called members only). Sign-in is not rebuilt: it hands back the account set in
// stubs.google.account, e.g. "email=carol@example.org;id=2001;name=Carol;imageUrl=http://...;friends=2002,2003".
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import standin.StandInAccount;

public final class Plus {
    private static final int PAGE_SIZE = 100;

    /** The Plus API for GoogleApiClient.Builder.addApi; its client connects when an account is set. */
    public static final Api<PlusOptions> API = new Api<>("Plus.API", new Api.zza<PlusClient, PlusOptions>() {
        @Override
        public PlusClient zza(Context context, Looper looper, zzf settings, PlusOptions options,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            return new PlusClient(looper, callbacks);
        }
    }, new Api.zzc<PlusClient>());

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            StandInAccount account = StandInAccount.of("google");
            return account != null ? new StandInPerson(account.get("id"), account.get("name"), account.get("imageUrl")) : null;
        }

        @Override
        public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient googleApiClient, String pageToken) {
            checkConnected(googleApiClient);
            StandInAccount account = StandInAccount.of("google");
            List<String> ids = account != null ? Arrays.asList(account.list("friends")) : new ArrayList<String>();
            // Page tokens here are decimal offsets into the friends list, unlike the real API,
            // whose tokens come from the server: with 250 ids the pages hold 0–99, 100–199 and
            // 200–249, and the next tokens are "100", "200" and then null.
            int start = pageToken != null ? Integer.parseInt(pageToken) : 0;
            int end = Math.min(ids.size(), start + PAGE_SIZE);
            List<Person> page = new ArrayList<>();
            // Each visible person carries only an id, with a null display name and no image, while
            // the real result fills in profile data.
            for (String id : ids.subList(start, end)) {
                page.add(new StandInPerson(id, null, null));
            }
            LoadPeopleResult result = new PeopleResult(account != null ? 0 : ConnectionResult.SIGN_IN_REQUIRED,
                    new PersonBuffer(page), end < ids.size() ? String.valueOf(end) : null);
            return PendingResults.immediatePendingResult(result);
        }
    };

    public static final Account AccountApi = new Account() {
        /** The stand-in keeps no default account, so there is nothing to clear. */
        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
        }

        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            StandInAccount account = StandInAccount.of("google");
            return account != null ? account.get("email") : null;
        }
    };

    private Plus() {
    }

    private static void checkConnected(GoogleApiClient googleApiClient) {
        if (!googleApiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static final class PlusOptions implements Api.ApiOptions.Optional {
    }

    /**
     * Connects when an account is set, and reports SIGN_IN_REQUIRED when none is; the outcome is
     * reported on the client's looper, as GoogleApiClient requires.
     */
    private static final class PlusClient implements Api.zzb {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private boolean connected;

        PlusClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public void zza(final GoogleApiClient.zza callbacks) {
            connected = StandInAccount.of("google") != null;
            // The SIGN_IN_REQUIRED result here carries no PendingIntent, so hasResolution() is
            // false and there is no account picker to start, unlike the real client, whose sign-in
            // failure can be resolved by the user.
            final ConnectionResult result = new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED, null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.zza(result);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        /** GoogleApiClient asks for the service once bound; the stand-in is then connected. */
        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionCallbacks.onConnected(null);
                }
            });
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }

    private static final class StandInPerson implements Person, Person.Image {
        private final String id;
        private final String displayName;
        private final String imageUrl;

        StandInPerson(String id, String displayName, String imageUrl) {
            this.id = id;
            this.displayName = displayName;
            this.imageUrl = imageUrl;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Image getImage() {
            return imageUrl != null ? this : null;
        }

        @Override
        public boolean hasImage() {
            return imageUrl != null;
        }

        @Override
        public String getUrl() {
            return imageUrl;
        }

        @Override
        public boolean hasUrl() {
            return imageUrl != null;
        }
    }

    private static final class PeopleResult implements People.LoadPeopleResult {
        private final Status status;
        private final PersonBuffer personBuffer;
        private final String nextPageToken;

        PeopleResult(int statusCode, PersonBuffer personBuffer, String nextPageToken) {
            this.status = new Status(statusCode);
            this.personBuffer = personBuffer;
            this.nextPageToken = nextPageToken;
        }

        @Override
        public String getNextPageToken() {
            return nextPageToken;
        }

        @Override
        public PersonBuffer getPersonBuffer() {
            return personBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public void release() {
            personBuffer.release();
        }
    }
}
