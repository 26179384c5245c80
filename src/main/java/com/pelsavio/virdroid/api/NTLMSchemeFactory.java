/*
 * Gives the Apache HTTP client NTLM authentication: each newInstance call ignores params and
 * returns a new NTLMScheme backed by a new JCIFSEngine.
 */
package com.pelsavio.virdroid.api;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {
    public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }
}
