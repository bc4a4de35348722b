// Stand-in for Google Play services' Drive API (no registry serves it): stores each account's files in
// a folder of this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.*;

import java.io.File;
import java.io.IOException;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");
    public static final DriveApi DriveApi = new DriveApi();

    /** The connected account's folder (made if needed); fails when the client is not connected. */
    static File accountFolder(GoogleApiClient api) throws IOException {
        File dir = api == null ? null : api.getAccountFolder();
        if (dir == null) throw new IOException("GoogleApiClient is not connected");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        return dir;
    }

    /** Same, for calls that have no result to carry the failure. */
    static File accountFolderOrThrow(GoogleApiClient api) {
        try {
            return accountFolder(api);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Success when error is null. */
    static Status status(IOException error) {
        return error == null ? new Status(0, null) : new Status(13, error.getMessage() != null ? error.getMessage() : error.toString());
    }
}
