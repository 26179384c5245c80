/*
 * Base of the login crypto helpers. getInstance maps a type code from 0 to 3 to a subclass,
 * records the code, then runs that subclass's initialize with the credentials, server salt and
 * timestamp. The encrypt and decrypt methods use those stored values later. Static helpers sit
 * beside this: Blowfish encryption of a stored password under the class key constant, carried as
 * Base64, and a SHA-1 hex digest. The session and VNC tokens are plain holders that callers set
 * and read.
 */
package com.pelsavio.virdroid.api;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {

    protected static final String CIPHER_ALGORITHM = "Blowfish";
    protected static final String HASH_ALGORITHM = "SHA-1"; // replace with
                                                            // more secure ones
                                                            // if needed

    public static final int TYPE_NONE = 0;
    public static final int TYPE_VMI = 1;
    public static final int TYPE_LDAP = 2;
    public static final int TYPE_NTLM = 3;

    protected String mUsername;
    protected String mPassword;
    protected String mServerSalt;
    protected String mTimestamp;


    private int mType;
    private String mToken;
    private String mVncToken;
    
    protected CryptoUtil() {}
    
    public static CryptoUtil getInstance(int type, String username,
            String password, String salt, String timestamp) {

        CryptoUtil instance = null;
        // Any other type code throws RuntimeException, and no object is returned.
        switch (type) {
            case TYPE_NONE:
                instance = new CryptoNone();
                break;
            case TYPE_VMI:
                instance = new CryptoVmi();
                break;
            case TYPE_LDAP:
                instance = new CryptoLdap();
                break;
            case TYPE_NTLM:
                instance = new CryptoNTLM();
                break;
            default:
                throw new RuntimeException(
                        "Unsupported encryption type requested by server");
        }

        instance.setType(type);

        // Returns whatever the subclass's initialize returns; CryptoVmi and its subclasses return
        // null if SHA-1 is unavailable.
        return instance.initialize(username, password, salt, timestamp);
    }

    private static final String KEY_TO_ENCRYPT_STORED_PASSWORD = "swls,swyh.";

    //Static methods to (en|de)crypt stored password, which are used across the class CryptoUtil
    public static String getStoredPassword(String plainPassword) {
        // Encrypts plainPassword with Blowfish under the key constant and returns it
        // Base64-encoded. getPlainPassword reverses both steps with the same key, and any failure
        // in either method yields null.
        try {
            // Create key
            SecretKeySpec secretKey = new SecretKeySpec(KEY_TO_ENCRYPT_STORED_PASSWORD.getBytes(), CIPHER_ALGORITHM);
            // Create cipher
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return Base64.encodeToString(cipher.doFinal(plainPassword.getBytes()), Base64.DEFAULT);

        } catch (Exception e) {
            return null; //TODO: exceptions
        }
    }

    public static String getPlainPassword(String storedPassword) {
        try {
            // Create key
            SecretKeySpec secretKey = new SecretKeySpec(KEY_TO_ENCRYPT_STORED_PASSWORD.getBytes(), CIPHER_ALGORITHM);
            // Create cipher
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // Decodes the Base64 first so that the cipher sees the raw bytes that
            // getStoredPassword produced.
            byte[] cipherByteArray = Base64.decode(storedPassword, Base64.DEFAULT);
            return new String(cipher.doFinal(cipherByteArray));

        } catch (Exception e) {
            return null; //TODO: exceptions
        }
    }

    // helpers
    public CryptoUtil initialize(String username, String password,
            String salt, String timestamp) {

        // CryptoVmi and CryptoLdap call this first, then derive further state from the stored
        // values.
        mUsername = username;
        mPassword = password;
        mServerSalt = salt;
        mTimestamp = timestamp;

        return this;
    }

    // algorithmic functions (to be overrided)
    abstract public String encrypt(String plain);

    abstract public String encryptPassword();

    abstract public String encryptNewPassword(String newPlainPw);
    
    abstract public String decrypt(String base64CipherText);

    // getters/setters
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
    
    public String getVncToken() {
        return mVncToken;
    }

    public void setVncToken(String vncToken) {
        mVncToken = vncToken;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getUsername() {
        return mUsername;
    }
    
    public String getPassword() {
        return mPassword;
    }

    public void setUsername(String username) {
        // The username cannot be changed after initialize unless a subclass overrides this method,
        // as CryptoNone does.
        throw new UnsupportedOperationException();
    }

    /**
     * Maps a 4-bit value to its uppercase hex digit.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String stringDigestHex(String msg) {
        try {
            MessageDigest digestor = MessageDigest.getInstance(HASH_ALGORITHM);
            // SHA-1 yields 20 bytes, so the result is 40 uppercase hex characters. A missing
            // algorithm gives null.
            byte[] bytes = digestor.digest(msg.getBytes());

            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF maps a negative byte into 0 to 255. For 0xAB, v is 171, v>>>4
                // is 10 (A) and v&0x0F is 11 (B).
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (NoSuchAlgorithmException e) {
            return null;    //TODO: algorithmic exceptions
        }
    }

}
