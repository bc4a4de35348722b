// Stand-in for Google Play services' Drive API (no registry serves it): facts about a file.
package com.google.android.gms.drive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

public final class Metadata {
    private final File file;
    private final boolean folder;
    private final long size, created, modified;

    Metadata(File file) {
        this.file = file;
        folder = file.isDirectory();
        size = folder ? 0 : file.length();
        modified = file.lastModified();
        long birth = 0;
        try {
            birth = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (Throwable t) { // no creation time here: the last change is used
        }
        created = birth > 0 ? birth : modified;
    }

    public String getTitle() { return file.getName(); }
    public boolean isFolder() { return folder; }
    public long getFileSize() { return size; }
    public Date getCreatedDate() { return new Date(created); }
    public Date getModifiedDate() { return new Date(modified); }
    public DriveId getDriveId() { return new DriveId(file); }
}
