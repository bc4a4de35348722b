// Stand-in for Google Play services' common API (no registry serves it): a finished call.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) { this.result = result; }
    public R await() { return result; }
}
