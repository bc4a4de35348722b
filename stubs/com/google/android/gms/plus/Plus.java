// Stand-in for Google Play services' Plus API (no registry serves it): tells the signed-in account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Accounts AccountApi = new Accounts();

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            String name = client.getAccountName();
            if (name == null) throw new IllegalStateException("GoogleApiClient is not connected");
            return name;
        }
    }
}
