// Stand-in for Google Play services' Drive API (no registry serves it): a folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.*;

import java.io.*;
import java.util.ArrayList;
import java.util.List;

public final class DriveFolder extends DriveResource {
    DriveFolder(File dir) { super(dir); }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient api) {
        List<Metadata> list = new ArrayList<>();
        IOException error = null;
        try {
            Drive.accountFolder(api);
            File[] children = file.listFiles();
            if (children == null) throw new FileNotFoundException("No such folder: " + file.getName());
            for (File child : children) list.add(new Metadata(child));
        } catch (IOException e) {
            error = e;
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(Drive.status(error), list));
    }

    /** Makes the folder named by the change set's title (an existing one is reused). */
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient api, MetadataChangeSet changes) {
        try {
            File dir = child(api, changes);
            // A folder that already has this title is reused here, whereas Drive itself allows
            // duplicate titles and makes a new folder.
            if (!dir.isDirectory() && !dir.mkdir()) throw new IOException("Cannot create folder " + dir.getName());
            return new PendingResult<>(new DriveFolderResult(null, new DriveFolder(dir)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFolderResult(e, null));
        }
    }

    /** Makes (or empties) the file named by the change set's title; initial contents are not supported. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient api, MetadataChangeSet changes, DriveContents contents) {
        try {
            if (contents != null) throw new IOException("Initial contents are not supported; pass null");
            File f = child(api, changes);
            // A file that already has this title is emptied here, rather than a second file being
            // made beside it as Drive does.
            new FileOutputStream(f).close();
            return new PendingResult<>(new DriveFileResult(null, new DriveFile(f)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(e, null));
        }
    }

    private File child(GoogleApiClient api, MetadataChangeSet changes) throws IOException {
        Drive.accountFolder(api);
        String title = changes == null ? null : changes.title;
        if (title == null || title.isEmpty() || title.contains("/") || title.matches("\\.\\.?"))
            throw new IOException("Invalid title: " + title);
        if (!file.isDirectory()) throw new FileNotFoundException("No such folder: " + file.getName());
        return new File(file, title);
    }

    public static final class DriveFolderResult implements Result {
        private final Status status; private final DriveFolder folder;
        DriveFolderResult(IOException error, DriveFolder folder) { status = Drive.status(error); this.folder = folder; }
        @Override public Status getStatus() { return status; }
        public DriveFolder getDriveFolder() { return folder; }
    }

    public static final class DriveFileResult implements Result {
        private final Status status; private final DriveFile file;
        DriveFileResult(IOException error, DriveFile file) { status = Drive.status(error); this.file = file; }
        @Override public Status getStatus() { return status; }
        public DriveFile getDriveFile() { return file; }
    }
}
