// Stand-in for Google Play services' Drive API (no registry serves it): an open file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.*;

import java.io.*;

/** Read mode streams the file; write mode buffers in memory until commit() writes the file. */
public final class DriveContents {
    private final File file;
    private InputStream in;
    private ByteArrayOutputStream out;

    DriveContents(File file, int mode) throws IOException {
        this.file = file;
        if (mode == DriveFile.MODE_READ_ONLY) in = new FileInputStream(file);
        else if (mode == DriveFile.MODE_WRITE_ONLY) out = new ByteArrayOutputStream();
        else throw new IOException("Unsupported mode: " + mode);
    }

    public synchronized InputStream getInputStream() {
        if (in == null) throw new IllegalStateException("Contents are not open for reading");
        return in;
    }

    public synchronized OutputStream getOutputStream() {
        if (out == null) throw new IllegalStateException("Contents are not open for writing");
        return out;
    }

    /** Writes the buffered bytes into the file; metadata changes are not applied by the stand-in. */
    public synchronized PendingResult<Status> commit(GoogleApiClient api, MetadataChangeSet changes) {
        IOException error = null;
        try {
            Drive.accountFolder(api);
            if (out == null) throw new IOException("Contents are not open for writing");
            if (!file.isFile()) throw new FileNotFoundException("No such file: " + file.getName());
            FileOutputStream target = new FileOutputStream(file);
            try {
                out.writeTo(target);
            } finally {
                target.close();
            }
            out = null;
        } catch (IOException e) {
            error = e;
        }
        return new PendingResult<>(Drive.status(error));
    }

    public synchronized void discard(GoogleApiClient api) {
        out = null;
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
        in = null;
    }
}
