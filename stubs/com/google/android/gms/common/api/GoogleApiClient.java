// Stand-in for Google Play services' API client (no registry serves it): "signs in" the given account
// or the device's first Google account, with no network.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.*;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    public interface ConnectionCallbacks { void onConnected(Bundle hint); void onConnectionSuspended(int cause); }

    public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> listeners = new ArrayList<>();
        private String accountName;
        private boolean useDefault;

        public Builder(Context context) { this.context = context; }
        /** APIs and scopes are not checked: the stand-in grants them all. */
        public Builder addApi(Api api) { return this; }
        public Builder addScope(Scope scope) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { listeners.add(l); return this; }
        public Builder setAccountName(String name) { accountName = name; return this; }
        public Builder useDefaultAccount() { useDefault = true; return this; }
        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }

    private final Builder b;
    private String account; // set while connected
    private boolean connecting;
    private int attempt; // answers to attempts cancelled by disconnect() are dropped

    private GoogleApiClient(Builder b) { this.b = b; }
    public synchronized boolean isConnected() { return account != null; }
    public synchronized boolean isConnecting() { return connecting; }

    /** Does nothing if connected or connecting; else answers later on the main thread, never inline. */
    public void connect() {
        final int current;
        synchronized (this) {
            if (connecting || account != null) return;
            connecting = true;
            current = ++attempt;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { answer(current); }
        });
    }

    public synchronized void disconnect() { account = null; connecting = false; attempt++; }

    /** The default account is looked up anew on each connect, so disconnecting forgets it. */
    public void clearDefaultAccountAndReconnect() { disconnect(); connect(); }

    /** Stand-in helper: the connected account's name, or null. */
    public synchronized String getAccountName() { return account; }

    /** Stand-in helper: the folder holding the connected account's files, or null. */
    public synchronized File getAccountFolder() {
        return account == null ? null : new File(b.context.getDir("drive-standin", Context.MODE_PRIVATE), account);
    }

    private void answer(int current) {
        String name = b.accountName != null ? b.accountName : (b.useDefault ? defaultAccount() : null);
        if (name != null && (name.isEmpty() || name.contains("/") || name.startsWith("."))) name = null;
        synchronized (this) {
            if (current != attempt) return;
            connecting = false;
            account = name;
        }
        if (name != null) for (ConnectionCallbacks c : b.callbacks) c.onConnected(null);
        else for (OnConnectionFailedListener l : b.listeners)
            l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
    }

    private String defaultAccount() {
        try {
            Account[] accounts = AccountManager.get(b.context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (RuntimeException e) { // e.g. not allowed to read the accounts
            return null;
        }
    }
}
