/*
 * Salted Blowfish crypto keyed from the server salt and the password. initialize hashes salt plus
 * password with SHA-1 and keeps both the key and its Base64 text. encrypt appends a $ and random
 * filler before encrypting, and decrypt strips everything from the last $. For the same key, the
 * two therefore undo each other.
 */
package com.pelsavio.virdroid.api;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoVmi extends CryptoUtil {
    
    protected static final String SALT_SPLITTER = "$"; //TODO: to split by casted bytes??
    
    private SecretKeySpec mKey;
    private String mKeyBase64;
    
    @Override
    public CryptoUtil initialize(String username, String password,
            String salt, String timestamp) {
        
        super.initialize(username, password, salt, timestamp);
        try {
            MessageDigest digestor = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] hash = digestor.digest((salt + password).getBytes());
            // The 20-byte SHA-1 digest serves directly as the Blowfish key, and mKeyBase64 keeps
            // the same bytes as text for encryptPassword.
            mKey = new SecretKeySpec(hash, CIPHER_ALGORITHM);
            mKeyBase64 = Base64.encodeToString(hash, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null; //TODO: algorithmic exceptions
        }

        return this;
    }

    @Override
    public String encrypt(String plain) {
        try
        {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, mKey);

            return Base64.encodeToString(cipher.doFinal(addSalt(plain).getBytes()),
                    Base64.DEFAULT);

        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null; //TODO: exceptions
        }
    }

    public String encryptPassword() {
        // Encrypts the Base64 key text rather than the password itself, followed by $ and the
        // timestamp.
        return encrypt(mKeyBase64
                + "$" + mTimestamp);
    }
    
    public String encryptNewPassword(String newPlainPw) {
        return encrypt(newPlainPw + "$" + mTimestamp);
    }
    
    public String decrypt(String base64CipherText) {
        try {
            byte[] cipherByteArray = Base64.decode(base64CipherText,
                    Base64.DEFAULT );
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            String cipherText = new String( cipher.doFinal( cipherByteArray ) );
            return removeSalt(cipherText);

        } catch (Exception e) {
            e.printStackTrace();
            return null; //TODO: exceptions
        }
    }
    
    private String addSalt(String light) {
        byte[] saltBytes = new byte[64];
        new SecureRandom().nextBytes(saltBytes);
        String salt = new String(saltBytes);
        // Replacing every $ in the filler keeps the splitter as the last $ in the plaintext. For
        // example, pw$123 is encrypted as pw$123$ plus filler and decrypts back to pw$123.
        salt = salt.replace('$', 'm');
        return (light + SALT_SPLITTER + salt);
    }
    
    private String removeSalt(String salty) {
        // Text without a $ makes substring throw, and decrypt catches that and returns null.
        return salty.substring(0, salty.lastIndexOf(SALT_SPLITTER));
    }
}
