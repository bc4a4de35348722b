// Stand-in for Google Play services' Drive API (no registry serves it): names a file by its absolute path.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
    final File file;

    DriveId(File file) { this.file = file.getAbsoluteFile(); }
    @Override public boolean equals(Object o) { return o instanceof DriveId && ((DriveId) o).file.equals(file); }
    @Override public int hashCode() { return file.hashCode(); }
}
