// Stand-in for Google Play services' common API (no registry serves it): a result.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
