// Stand-in for Google Play services' Drive API (no registry serves it): entry points.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.*;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class DriveApi {
    DriveApi() { }

    public DriveFolder getRootFolder(GoogleApiClient api) { return new DriveFolder(Drive.accountFolderOrThrow(api)); }

    public DriveFolder getAppFolder(GoogleApiClient api) {
        File dir = new File(Drive.accountFolderOrThrow(api), "appfolder");
        dir.mkdirs();
        return new DriveFolder(dir);
    }

    public DriveFile getFile(GoogleApiClient api, DriveId id) {
        Drive.accountFolderOrThrow(api);
        return new DriveFile(id.file);
    }

    public DriveFolder getFolder(GoogleApiClient api, DriveId id) {
        Drive.accountFolderOrThrow(api);
        return new DriveFolder(id.file);
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status; private final List<Metadata> list;
        MetadataBufferResult(Status status, List<Metadata> list) { this.status = status; this.list = list; }
        @Override public Status getStatus() { return status; }
        /**
         * Returns a plain list, unlike the library, whose MetadataBuffer must be released after
         * use.
         */
        public List<Metadata> getMetadataBuffer() { return list; }
    }

    public static final class DriveContentsResult implements Result {
        private final Status status; private final DriveContents contents;
        DriveContentsResult(IOException error, DriveContents contents) { status = Drive.status(error); this.contents = contents; }
        @Override public Status getStatus() { return status; }
        public DriveContents getDriveContents() { return contents; }
    }
}
