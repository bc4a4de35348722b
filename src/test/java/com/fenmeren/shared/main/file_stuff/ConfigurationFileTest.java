/*
 * Round-trip tests of FenmerenConfigurationFile's stream wrappers over in-memory bytes. write
 * wraps a ByteArrayOutputStream with encryptStream and writes a fixed XML payload. read unwraps
 * the bytes with decryptStream and collects them until end of stream. An empty password writes a
 * plain file that ends with the payload, while a real one hides it. The static initialize call
 * sets the extension that the three name helpers match.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Configuration file format: header, optional encryption, password checks, extension rules. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationFileTest {

    private static final String PAYLOAD = "<configuration>profiles</configuration>";

    private static byte[] write(String password) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        OutputStream stream = FenmerenConfigurationFile.encryptStream(file, password);
        stream.write(PAYLOAD.getBytes("UTF-8"));
        // Only flush is called before the bytes are taken, and the reads below depend on that
        // pushing the whole payload through the wrapper.
        stream.flush();
        return file.toByteArray();
    }

    private static String read(byte[] file, String password) throws Exception {
        InputStream stream = FenmerenConfigurationFile.decryptStream(new ByteArrayInputStream(file), password);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading goes one byte at a time until read returns -1.
        for (int b; (b = stream.read()) != -1; ) out.write(b);
        return out.toString("UTF-8");
    }

    private static void assertWrongPassword(byte[] file, String password) throws Exception {
        try {
            read(file, password);
            // fail throws an AssertionError, so it escapes the catch, which takes only
            // WrongPasswordException.
            fail("read with password " + password);
        } catch (WrongPasswordException expected) {
        }
    }

    /** Encrypted and plain files read back; the encrypted one hides its payload. */
    @Test
    public void encryptedAndPlainRoundTrip() throws Exception {
        byte[] secret = write("abcd");
        // ISO-8859-1 maps each byte to one char, so any bytes can be searched without decoding
        // errors.
        assertFalse(new String(secret, "ISO-8859-1").contains("profiles"));
        assertEquals(PAYLOAD, read(secret, "abcd"));
        byte[] plain = write("");
        assertTrue(new String(plain, "ISO-8859-1").endsWith(PAYLOAD));
        // A plain file reads back with a null password.
        assertEquals(PAYLOAD, read(plain, null));
    }

    /** A wrong or missing password is a WrongPasswordException; a foreign file fails on its header. */
    @Test
    public void wrongOrMissingPasswordAndWrongHeader() throws Exception {
        byte[] secret = write("abcd");
        assertWrongPassword(secret, "abce");
        assertWrongPassword(secret, null);
        // An encrypted file refuses both null and an empty password.
        assertWrongPassword(secret, "");
        try {
            // Bytes with no header fail with a plain exception whose message is checked, not with
            // the password exception.
            read("<configuration/>".getBytes("UTF-8"), null);
            fail("read a file without header");
        } catch (Exception e) {
            assertEquals("Wrong file header found.", e.getMessage());
        }
    }

    /** The extension is matched ignoring case and only after a name. */
    @Test
    public void extensionRules() {
        FenmerenConfigurationFile.initialize(".lcf");
        assertTrue(FenmerenConfigurationFile.hasExtension("backup.LCF"));
        // A bare ".lcf" has no name before the extension, so it does not count.
        assertFalse(FenmerenConfigurationFile.hasExtension(".lcf"));
        // A name that already has the extension in any case is returned unchanged.
        assertEquals("backup.LCF", FenmerenConfigurationFile.withExtension("backup.LCF"));
        assertEquals("backup.lcf", FenmerenConfigurationFile.withExtension("backup"));
        assertEquals("backup", FenmerenConfigurationFile.withoutExtension("backup.lcf"));
    }
}
