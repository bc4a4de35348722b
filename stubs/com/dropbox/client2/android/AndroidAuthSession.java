// Stand-in for the Dropbox Android SDK v1 (no registry serves it): signs in via AuthActivity.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {
    /** The app keys are not needed by the stand-in. */
    public AndroidAuthSession(AppKeyPair appKeyPair) { }

    public void startOAuth2Authentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Whether AuthActivity signed in since the last start. */
    public boolean authenticationSuccessful() { return AuthActivity.result != null; }

    public void finishAuthentication() {
        String token = AuthActivity.result;
        if (token == null) throw new IllegalStateException("Authentication was not successful");
        AuthActivity.result = null;
        setOAuth2AccessToken(token);
    }
}
