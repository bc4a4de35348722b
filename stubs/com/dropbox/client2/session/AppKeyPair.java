// Stand-in for the Dropbox Android SDK v1 (no registry serves it): app keys (ignored).
package com.dropbox.client2.session;

public final class AppKeyPair {
    public final String key, secret;

    public AppKeyPair(String key, String secret) { this.key = key; this.secret = secret; }
}
