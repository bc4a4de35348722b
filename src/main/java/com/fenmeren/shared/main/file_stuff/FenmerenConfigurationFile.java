package com.fenmeren.shared.main.file_stuff;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static utility class to handle the setup of a Fenmeren configuration file.
 * Configuration files are byte arrays whose content is described in the following, where
 * <code>DATA</code>, <code>KEY</code>, <code>FLAG</code> and <code>VERSION</code>
 * stand for their byte-length only.<br>
 * <ol>
 * <li> <code>HEADER</code> {@link String} / the name of the project.
 * <li> <code>VERSION</code> {@link byte} / the content version ({@link #VERSION}).
 * </ol>
 * When encrypted:
 * <ol start="3">
 * <li> <code>FLAG</code> {@link byte} / {@link #ENCODED_OK}.
 * <li> <code>KEY</code> {@link byte} / {@link #SALT_SIZE}.
 * <li> <code>DATA</code> {@link byte} / encrypted test data (integrity check).
 * <li> <code>DATA</code> {@link byte} / encrypted payload.
 * </ol>
 * When unencrypted:
 * <ol start="3">
 * <li> <code>FLAG</code> {@link byte} / {@link #ENCODED_NO}.
 * <li> <code>DATA</code> {@link byte} / unencrypted payload.
 * </ol>
 */
final class FenmerenConfigurationFile {
	
	/*
	 * Symmetric encryption constants.
	 */
	private static final byte ENCODED_NO = 0x20,
							  ENCODED_OK = 0x58,
								 VERSION = 0xa,
								HEADER[] = "FenmerenSPA".getBytes(),
							  TESTER[] = "123 test".getBytes();
	private static final int   SALT_SIZE = 32,
							   AES_KEYSIZE = 256,
							   N_ITERATION = 512;
	
	//// Public constants ////
	
	/** the default extension for the saved configuration file */
	public static String EXTENSION;
	
	/**
	 * Initializes once for all the class constants.
	 * @param extension	the extension required.
	 */
	public static final void initialize(String extension) {
		EXTENSION = extension;
	}
	
	/**
	 * Public method to check if a string ends with the required extension.
	 * @param name	the path/file name to check (as {@link String}).
	 * @return		<code>true</code> if the checked string ends with the required
	 *				extension, <code>false</code> otherwise.
	 */
	public static final boolean hasExtension(String name) {
		if (name==null || name.length()<=EXTENSION.length()) return false;
		return name.substring(name.length() - EXTENSION.length()).equalsIgnoreCase(EXTENSION);
	}
	
	/**
	 * Public method to properly add the required extension to a {@link String}.
	 * @param name	the {@link String} to format.
	 * @return		a new {@link String} ending with the required extension.
	 */
	public static final String withExtension(String name) {
		if (name==null || name.isEmpty()) return name;
		if (name.length()>EXTENSION.length() && name.substring(name.length() - EXTENSION.length()).equalsIgnoreCase(EXTENSION)) return name;
		else return name + EXTENSION;
	}
	
	/**
	 * Public method to properly remove the required extension to a {@link String}.
	 * @param name	the {@link String} to format.
	 * @return		a new {@link String} not ending with the required extension.
	 */
	public static final String withoutExtension(String name) {
		if (name==null || name.isEmpty()) return name;
		if (name.length()>EXTENSION.length() && name.substring(name.length() - EXTENSION.length()).equalsIgnoreCase(EXTENSION))
			return name.substring(0, name.length() - EXTENSION.length());
		else return name;
	}

	//// Symmetric encryption ////
	
	/**
	 * Encrypts an {@link OutputStream} using the passed password.
	 * @param os	the {@link OutputStream} to encrypt.
	 * @param pwd	the required password (no encryption when null).
	 * @return		an new encrypted {@link OutputStream}.
	 * @throws Exception When some error occurs.
	 */
    public static final OutputStream encryptStream(OutputStream os, String pwd) throws Exception {
    	if (os==null) return null;
    	
		// Writes the header
    	os.write(HEADER);
    	// Writes the version
    	os.write(VERSION); 
    	
    	// Inits and returns the cipher stream
    	if (pwd==null || pwd.isEmpty()) {
    		os.write(ENCODED_NO);
    		return os;
    	} else {
    		byte[] salt = randomSalt();
    		Cipher c = newCipher(Cipher.ENCRYPT_MODE, pwd, salt, passwordHash(pwd, salt));
    		os.write(ENCODED_OK);
    		os.write(salt);
    		os = new CipherOutputStream(os, c);
    		os.write(TESTER);
    		return os;
    	}
    }
    
	/**
	 * Decrypts an {@link InputStream} using the passed password.
	 * @param is	the {@link InputStream} to decrypt.
	 * @param pwd	the required password (might be null if no encryption happened).
	 * @return		the {@link InputStream} positioned on the (decrypted) payload.
	 * @throws Exception When some error occurs.
	 */
    public static final InputStream decryptStream(InputStream is, String pwd) throws Exception {
    	if (is==null) return null;
    	
		// Parses the input stream
    	byte[] buff = new byte[HEADER.length];
    	is.read(buff);
    	if (!Arrays.equals(buff, HEADER))
    		throw new Exception("Wrong file header found.");
    	if (is.read() != VERSION)
    		throw new Exception("Wrong file version found.");
    	
    	// Decodes the stream when needed
    	switch (is.read()) {
    	case ENCODED_OK:
    		// File in need of password
    		if (pwd==null || pwd.isEmpty()) throw new WrongPasswordException();
    		buff = new byte[SALT_SIZE];
    		if (is.read(buff) != buff.length)
        		throw new Exception("Cannot read input file correctly.");
    		// Cypher input stream
    		Cipher c = newCipher(Cipher.DECRYPT_MODE, pwd, buff, passwordHash(pwd, buff));
    		is = new CipherInputStream(is, c);
    		// Test to see if the password is good
    		buff = new byte[TESTER.length];
    		new DataInputStream(is).readFully(buff);
			if (!Arrays.equals(buff, TESTER)) throw new WrongPasswordException();
    		break;
    	case ENCODED_NO:
    		// Plain file
    		return is;
    	default:
    		// Unsupported case
    		throw new Exception("Wrong file encoding method found.");
    	}
    	
    	return is;
    }
    
    ////////////////////////
    
    /**
     * Initializes the {@link Cipher} to be used.
     * @param mode		the {@link Cipher} working mode.
     * @param pwd		the encryption password (as {@link String}).
     * @param key		the key salt
     * 					(as {@link byte} array, of length specified by {@link #SALT_SIZE}).
     * @param iv		the message initialization vector
     * 					(as {@link byte} array).
     * @return			the initialized {@link Cipher}.
     * @throws GeneralSecurityException when the generation of the cipher fails.
     */
    private static final Cipher newCipher(int mode, String pwd, byte[] key, byte[] iv)
    		throws GeneralSecurityException {
    	Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
    	SecretKey k = generateKey(pwd, key);
    	IvParameterSpec in = new IvParameterSpec(iv);
    	c.init(mode, k, in);
    	return c;
    }
    
    /**
     * Generates the crypto key specified by the password.
     * @param pwd		the (secret) password (as {@link String}).
     * @param salt		the (unique) salt value (as {@link byte} array,
     * 					of length specified by {@link #SALT_SIZE}).
     * @return			the required secret key.
     * @throws GeneralSecurityException when the generation of the key fails.
     */
    private static final SecretKey generateKey(String pwd, byte[] salt)
    		throws GeneralSecurityException {
    	PBEKeySpec ks = new PBEKeySpec(pwd.toCharArray(), salt, N_ITERATION, AES_KEYSIZE);
        SecretKeyFactory sf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey k = sf.generateSecret(ks);
        return new SecretKeySpec(k.getEncoded(), "AES");
    }

    /**
     * Returns the {@link MD5} hash for the amalgamation of the parameters first.
     * @param pwd		the (secret) token (as {@link String}).
     * @param salt		the (unique) salt value (as {@link byte} array,
     * 					of length specified by {@link #SALT_SIZE}).
     * @return			the required hash value.
     * @throws NoSuchAlgorithmException
     * 					When the hashing procedure cannot find the desired algorithm.
     * @throws UnsupportedEncodingException
     * 					When the password cannot be correctly encoded.
     */
    private static final byte[] passwordHash(String pwd, byte[] salt)
    		throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] s, p;
        p = salt;
        if (p!=null) { s = p.clone(); Arrays.sort(s); } else s = null;
        return hash("MD5", p, (pwd==null ? null : pwd.getBytes("UTF-8")), s);
    }
     
    /**
     * Calculates the hash for the amalgamation of the parameters.
     * @param alg		the digest algorithm to use.
     * @param s1		the first array of bytes to process.
     * @param s2		the second array of bytes to process.
     * @param s3		the third array of bytes to process.
     * @return			the required hash value.
     * @throws NoSuchAlgorithmException
     * 					When the hashing procedure cannot find the desired algorithm.
     */
    private static final byte[] hash(String alg, byte[] s1, byte[] s2, byte[] s3)
    		throws NoSuchAlgorithmException {
    	MessageDigest t = MessageDigest.getInstance(alg);
        if (s1!=null) t.update(s1);
        if (s2!=null) t.update(s2);
        if (s3!=null) t.update(s3);
        return t.digest();
    }
    
	/**
	 * Provides a random salt of the specified length.
	 * @return	an array of random values.
	 */
    private static final byte[] randomSalt() {
    	byte[] buff = new byte[SALT_SIZE];
    	new SecureRandom().nextBytes(buff);
    	return buff;
    }
    
}
