// Stand-in for the Dropbox Android SDK v1 (no registry serves it): each account's files live in a folder
// named by its email below TokenStore.root() on this machine.
package com.dropbox.client2;

import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenStore;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

/** fileLimit, hash and rev arguments are ignored: only the latest version of each file is kept. */
public class DropboxAPI<S extends Session> {
    /**
     * Holds only an email, unlike the SDK's Account, which also has the uid, display name, quota
     * figures and more.
     */
    public static final class Account {
        public final String email;
        Account(String email) { this.email = email; }
    }

    /**
     * Carries only some fields of the SDK's Entry, which also has rev, hash, mimeType, size, root
     * and others.
     */
    public static final class Entry {
        public boolean isDir, isDeleted;
        public long bytes;
        public String modified, path;
        public List<Entry> contents;

        public String fileName() { return path.substring(path.lastIndexOf('/') + 1); }
    }

    /** Accepted but not called. */
    public interface ProgressListener { void onProgress(long bytes, long total); }

    private static final Set<String> DELETED = new HashSet<>(); // local paths deleted through this API
    private final S session;

    /**
     * Errors surface as IOException (FileNotFoundException for a missing path) in this stub,
     * whereas the SDK's methods throw DropboxException and its subclasses.
     */
    public DropboxAPI(S session) { this.session = session; }
    public S getSession() { return session; }
    public Account accountInfo() throws IOException { return new Account(email()); }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws IOException {
        String p = normalize(path);
        File f = file(p);
        if (!f.exists() && !wasDeleted(f)) throw new FileNotFoundException("Not found: " + p);
        Entry e = entry(p, f);
        if (list && e.isDir) {
            File[] children = f.listFiles();
            if (children == null) throw new IOException("Cannot list " + p);
            e.contents = new ArrayList<>();
            for (File c : children) e.contents.add(entry((p.equals("/") ? "" : p) + "/" + c.getName(), c));
        }
        return e;
    }

    public Entry createFolder(String path) throws IOException {
        String p = normalize(path);
        File f = file(p);
        if (f.exists()) throw new IOException("Already exists: " + p);
        if (!f.mkdirs()) throw new IOException("Cannot create " + p);
        return entry(p, f);
    }

    public InputStream getFileStream(String path, String rev) throws IOException {
        File f = file(normalize(path));
        if (!f.isFile()) throw new FileNotFoundException("No such file: " + path);
        return new FileInputStream(f);
    }

    /** Writes length bytes of the stream into the file, making its parent folders. */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws IOException {
        String p = normalize(path);
        File f = file(p), parent = f.getParentFile();
        if (f.isDirectory()) throw new IOException("Is a folder: " + p);
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create the folder of " + p);
        OutputStream out = new FileOutputStream(f);
        try {
            byte[] buf = new byte[8192];
            for (long done = 0; done < length; ) {
                int n = is.read(buf, 0, (int) Math.min(buf.length, length - done));
                if (n < 0) throw new IOException("Stream ended after " + done + " of " + length + " bytes");
                out.write(buf, 0, n);
                done += n;
            }
        } finally {
            out.close();
        }
        return entry(p, f);
    }

    /** Deletes the file, or the folder with all it holds. */
    public void delete(String path) throws IOException {
        String p = normalize(path);
        File f = file(p);
        if (p.equals("/")) throw new IOException("Cannot delete the root folder");
        if (!f.exists()) throw new FileNotFoundException("Not found: " + p);
        deleteTree(f);
        synchronized (DELETED) {
            DELETED.add(f.getPath());
        }
    }

    private String email() throws IOException {
        String email = TokenStore.emailFor(session.getOAuth2AccessToken());
        if (email == null) throw new IOException("Unlinked: the session has no known access token");
        return email;
    }

    private File file(String normalizedPath) throws IOException {
        File dir = new File(TokenStore.root(), email());
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        return new File(dir, normalizedPath);
    }

    /** "a//b/" gives "/a/b", and "" gives "/". */
    private static String normalize(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.matches("\\.\\.?")) throw new IOException("Invalid path: " + path);
            if (!part.isEmpty()) sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /** The entry of f, marked deleted if f is gone. */
    private static Entry entry(String path, File f) {
        Entry e = new Entry();
        e.path = path;
        e.isDeleted = !f.exists();
        e.isDir = f.isDirectory();
        e.bytes = e.isDir ? 0 : f.length();
        SimpleDateFormat format = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (!e.isDeleted) e.modified = format.format(new Date(f.lastModified()));
        return e;
    }

    private static boolean wasDeleted(File f) {
        synchronized (DELETED) {
            for (File x = f; x != null; x = x.getParentFile()) if (DELETED.contains(x.getPath())) return true;
        }
        return false;
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (!f.delete()) throw new IOException("Cannot delete " + f.getName());
    }
}
