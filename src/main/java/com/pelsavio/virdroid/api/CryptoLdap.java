/*
 * Derives a tenant name from the login name and passes it to CryptoVmi in place of the password,
 * so the Blowfish key comes from the salt plus the tenant name. The real password is then restored
 * for encryptPassword.
 */
package com.pelsavio.virdroid.api;

import java.util.Locale;

public class CryptoLdap extends CryptoVmi {

    @Override
    public CryptoUtil initialize(String username, String password, String salt, String timestamp) {
        // Example: CORP\Alice gives alice, taken after the backslash, and bob@corp gives bob,
        // taken before the at sign.
        int slash = username.indexOf('\\');
        String tenantname;
        if (slash == -1) {
            int at = username.indexOf('@');
            if (at == -1) {
                tenantname = "";
            } else {
                tenantname = username.substring(0,at);
                //Lower case can ensure the tenant name consistent.
                tenantname = tenantname.toLowerCase(Locale.US);
            }
        } else {
            tenantname = username.substring(slash + 1);
            tenantname = tenantname.toLowerCase(Locale.US);
        }

        super.initialize(username, tenantname, salt, timestamp);
        // Overwrites the tenant name that super.initialize stored as the password.
        mPassword = password;
        return this;
    }

    @Override
    public String encryptPassword() {
        return encrypt(mPassword + "$" + mTimestamp);
    }
}
