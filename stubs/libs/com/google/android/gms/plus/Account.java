// Stand-in for Google Play Services 8.4 plus (com.google.android.gms.plus) written for this project
// (called members only). Sign-in is not rebuilt: it hands back the account set in
// stubs.google.account, e.g. "email=carol@example.org;id=2001;name=Carol;imageUrl=http://...;friends=2002,2003".
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    void clearDefaultAccount(GoogleApiClient googleApiClient);

    String getAccountName(GoogleApiClient googleApiClient);
}
