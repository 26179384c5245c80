/*
 * Plugs jcifs into the HTTP client's NTLM scheme. The client calls generateType1Msg for the first
 * Authorization header, then hands the server's base64 type 2 challenge to generateType3Msg, which
 * builds the answer from the user's credentials. Both methods return base64 text ready for the
 * header.
 */
package com.pelsavio.virdroid.api;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * Makes the NTLM negotiate (type 1) and authenticate (type 3) messages with jcifs.
 */
public class JCIFSEngine implements NTLMEngine {

    /**
     * Flags offered in the type 1 message: 56- and 128-bit keys, NTLM2 session security,
     * always-sign, and a request for the server's target name.
     */
    private static final int TYPE_1_FLAGS =
            NtlmFlags.NTLMSSP_NEGOTIATE_56 |
            NtlmFlags.NTLMSSP_NEGOTIATE_128 |
            NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 |
            NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN |
            NtlmFlags.NTLMSSP_REQUEST_TARGET;

    public String generateType1Msg(final String domain, final String workstation)
            throws NTLMEngineException {
        Type1Message type1 = new Type1Message(TYPE_1_FLAGS, domain, workstation);
        return Base64.encode(type1.toByteArray());
    }

    public String generateType3Msg(final String username, final String password,
            final String domain, final String workstation, final String challenge)
            throws NTLMEngineException {
        Type2Message type2;
        try {
            // A challenge that does not parse becomes an NTLMEngineException, because this method
            // may only throw that checked exception and not IOException.
            type2 = new Type2Message(Base64.decode(challenge));
        } catch (IOException e) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", e);
        }
        // The target type flags describe the server and are not echoed back.
        int type3Flags = type2.getFlags()
                & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
        // The challenge carries the server nonce that the type 3 responses are computed over, so
        // type2 must be the message this same connection received.
        Type3Message type3 = new Type3Message(type2, password, domain, username, workstation, type3Flags);
        return Base64.encode(type3.toByteArray());
    }
}
