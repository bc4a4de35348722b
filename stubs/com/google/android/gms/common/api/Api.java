// Stand-in for Google Play services' common API (no registry serves it): names an API.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
