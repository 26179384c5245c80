/*
 * Pass-through crypto for TYPE_NONE. encrypt and decrypt return their input, and encryptPassword
 * returns the stored password. encryptNewPassword joins old and new with $, so a and b give a$b.
 */
package com.pelsavio.virdroid.api;

public class CryptoNone extends CryptoUtil {
    
    public String encrypt(String plain) {
        return plain;
    }

    public String encryptPassword() {
        return mPassword;
    }
    
    public String encryptNewPassword(String newPlainPw) {
        return mPassword + "$" + newPlainPw;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String decrypt(String base64CipherText) {
        return base64CipherText;
    }

}
