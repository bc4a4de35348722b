// Stand-in for the Dropbox Android SDK v1 (no registry serves it): holds an access token.
package com.dropbox.client2.session;

public abstract class Session {
    private volatile String token;

    public boolean isLinked() { return token != null; }
    public String getOAuth2AccessToken() { return token; }
    public void setOAuth2AccessToken(String token) { this.token = token; }
    public void unlink() { token = null; }
}
