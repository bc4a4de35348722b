// Stand-in for Google Play services' Drive API (no registry serves it): a file or folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.*;

import java.io.*;

public abstract class DriveResource {
    final File file;

    DriveResource(File file) { this.file = file; }
    public DriveId getDriveId() { return new DriveId(file); }

    /** Deletes the file, or the folder with all it holds. */
    public PendingResult<Status> delete(GoogleApiClient api) {
        IOException error = null;
        try {
            Drive.accountFolder(api);
            if (!file.exists()) throw new FileNotFoundException("No such file: " + file.getName());
            deleteTree(file);
        } catch (IOException e) {
            error = e;
        }
        return new PendingResult<>(Drive.status(error));
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (!f.delete()) throw new IOException("Cannot delete " + f.getName());
    }
}
