// Stand-in for Google Play services' Drive API (no registry serves it): a file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.*;

public final class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 0x10000000;
    public static final int MODE_WRITE_ONLY = 0x20000000;

    /** Accepted but never called: nothing is downloaded. */
    public interface DownloadProgressListener { void onProgress(long bytesDownloaded, long bytesExpected); }

    DriveFile(File file) { super(file); }

    /**
     * Only read-only and write-only modes open here; other modes give a failed status, unlike the
     * library, which also accepts MODE_READ_WRITE.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient api, int mode, DownloadProgressListener listener) {
        try {
            Drive.accountFolder(api);
            if (!file.isFile()) throw new FileNotFoundException("No such file: " + file.getName());
            return new PendingResult<>(new DriveApi.DriveContentsResult(null, new DriveContents(file, mode)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(e, null));
        }
    }
}
