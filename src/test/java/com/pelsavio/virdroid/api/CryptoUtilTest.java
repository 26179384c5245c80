/*
 * Unit tests of CryptoUtil's four encryption types, each built through crypto with the fixed salt
 * "salt42" and timestamp "1700000000", and of the stored-password helpers. Round trips decrypt
 * with a second instance built from other inputs, which shows what each type's key depends on.
 */
package com.pelsavio.virdroid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoUtilTest {

    private static CryptoUtil crypto(int type, String user, String password) {
        return CryptoUtil.getInstance(type, user, password, "salt42", "1700000000");
    }

    @Test
    public void noneSendsEverythingAsItIs() {
        CryptoUtil none = crypto(CryptoUtil.TYPE_NONE, "CORP\\alice", "secret");
        assertEquals("secret", none.encryptPassword());
        assertEquals("token", none.decrypt(none.encrypt("token")));
        assertEquals("secret$new", none.encryptNewPassword("new"));
    }

    @Test
    public void vmiKeyIsMadeFromSaltAndPassword() {
        CryptoUtil client = crypto(CryptoUtil.TYPE_VMI, "CORP\\alice", "secret");
        String cipherText = client.encrypt("token");
        assertNotEquals("each encryption carries its own random salt", cipherText, client.encrypt("token"));
        assertEquals("token", crypto(CryptoUtil.TYPE_VMI, "CORP\\alice", "secret").decrypt(cipherText));
        // Same user with another password: the type 1 key depends on the password, so the text
        // must not come back.
        assertNotEquals("token", crypto(CryptoUtil.TYPE_VMI, "CORP\\alice", "other").decrypt(cipherText));

        // The password proof is the key itself (base64 with its line end) and the timestamp.
        String proof = client.decrypt(client.encryptPassword());
        // VmiServer derives this key as SHA-1, 20 bytes, which encode to 28 base64 characters
        // ending in one '=', hence the suffix before the timestamp.
        assertTrue(proof, proof.endsWith("=\n$1700000000"));
    }

    @Test
    public void ldapKeyIsMadeFromTheLowerCasedTenant() {
        CryptoUtil ldap = crypto(CryptoUtil.TYPE_LDAP, "CORP\\Alice", "secret");
        assertEquals("secret$1700000000", ldap.decrypt(ldap.encryptPassword()));
        String cipherText = ldap.encrypt("token");
        // Another domain prefix and the user@domain form still decrypt, since only the lower-cased
        // user part enters the key.
        assertEquals("token", crypto(CryptoUtil.TYPE_LDAP, "OTHER\\alice", "x").decrypt(cipherText));
        assertEquals("token", crypto(CryptoUtil.TYPE_LDAP, "alice@corp", "x").decrypt(cipherText));
        // A different user part gives a different key even with the same password.
        assertNotEquals("token", crypto(CryptoUtil.TYPE_LDAP, "CORP\\bob", "secret").decrypt(cipherText));
        assertEquals("secret", ldap.getPassword());
    }

    @Test
    public void ntlmSendsNoPasswordButEncryptsLikeLdap() {
        CryptoUtil ntlm = crypto(CryptoUtil.TYPE_NTLM, "CORP\\alice", "secret");
        // Type 3 checks the password in the NTLM handshake instead, so no password field is
        // produced.
        assertNull(ntlm.encryptPassword());
        assertEquals("token", crypto(CryptoUtil.TYPE_LDAP, "CORP\\alice", "x").decrypt(ntlm.encrypt("token")));
    }

    @Test(expected = RuntimeException.class)
    public void unknownEncryptionTypeIsRefused() {
        // Types run from 0 to 3; 4 makes getInstance throw.
        crypto(4, "CORP\\alice", "secret");
    }

    @Test
    public void storedPasswordPairRoundTrips() {
        String stored = CryptoUtil.getStoredPassword("pa$$word");
        assertNotEquals("pa$$word", stored);
        assertEquals("pa$$word", CryptoUtil.getPlainPassword(stored));
        // Text that is not a stored password gives null rather than an exception.
        assertNull(CryptoUtil.getPlainPassword("not a stored password"));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CryptoUtil.stringDigestHex("abc"));
    }
}
