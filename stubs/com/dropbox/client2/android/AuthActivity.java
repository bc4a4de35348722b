// Stand-in for the Dropbox Android SDK v1 (no registry serves it): instead of a sign-in page, signs in the
// local account named by system property "dropbox.standin.account" and finishes at once.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.TokenStore;

import java.io.IOException;
import java.util.UUID;

public class AuthActivity extends Activity {
    /** The new token of the last successful sign-in, read by AndroidAuthSession. */
    static volatile String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = UUID.randomUUID().toString();
        try {
            TokenStore.register(token, System.getProperty("dropbox.standin.account", "user@dropbox.local"));
            result = token;
        } catch (IOException e) {
            result = null;
        }
        finish();
    }
}
