package com.pelsavio.virdroid.api;

public class CryptoNTLM extends CryptoLdap {

    @Override
    public String encryptPassword() {
        return null;    //TODO: compute NTLM hash instead of return null
    }

    @Override
    public String encryptNewPassword(String newPlainPw) {
        return null;    //TODO: compute NTLM hash instead of return null
    }

}
