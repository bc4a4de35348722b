// Stand-in for the Dropbox Android SDK v1 (no registry serves it): known accounts, kept as token=email
// lines in tokens.properties of the root folder, so they survive a new process.
package com.dropbox.client2.session;

import java.io.*;
import java.util.Properties;

public final class TokenStore {
    /** System property "dropbox.standin.root", else "dropbox-standin" in the temporary folder. */
    public static File root() {
        String dir = System.getProperty("dropbox.standin.root");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "dropbox-standin");
    }

    /** The account email of a token, or null if the token is unknown. */
    public static synchronized String emailFor(String token) throws IOException {
        return token == null ? null : load().getProperty(token);
    }

    public static synchronized void register(String token, String email) throws IOException {
        if (email.isEmpty() || email.contains("/") || email.matches("\\.\\.?")) throw new IOException("Invalid account: " + email);
        Properties tokens = load();
        tokens.setProperty(token, email);
        if (!root().isDirectory() && !root().mkdirs()) throw new IOException("Cannot create " + root());
        OutputStream out = new FileOutputStream(new File(root(), "tokens.properties"));
        try {
            tokens.store(out, "token=email");
        } finally {
            out.close();
        }
    }

    private static Properties load() throws IOException {
        Properties tokens = new Properties();
        File file = new File(root(), "tokens.properties");
        if (!file.isFile()) return tokens;
        InputStream in = new FileInputStream(file);
        try {
            tokens.load(in);
        } finally {
            in.close();
        }
        return tokens;
    }
}
