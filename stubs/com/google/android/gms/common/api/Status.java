// Stand-in for Google Play services' common API (no registry serves it): success or failure.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int code;
    private final String message;

    public Status(int code, String message) { this.code = code; this.message = message; }
    public boolean isSuccess() { return code <= 0; }
    public String getStatusMessage() { return message; }
    @Override public Status getStatus() { return this; }
}
