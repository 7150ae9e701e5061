package com.vmware.ph.sso;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * ThumbprintVerifier used along with the VMOMI client. The verifier is intentionally failing 
 * when it is expected to validate.
 */
public final class NullThumbprintVerifier implements ThumbprintVerifier {
    /**
     * Verifies the current certificate by simply returning the mismatch result.
     */
    @Override
    public Result verify(String thumbprint) {
        // Every thumbprint is reported as MISMATCH, whatever its value, so matching by thumbprint
        // never succeeds with this verifier.
        return Result.MISMATCH;
    }

    /**
    * Invoked on a successful handshake. Does nothing.
    *
    * @param chain The received certificate chain.
    * @param thumbprint Thumbprint of the received certificate or null
    * @param verifyResult Result of the thumbprint verification with the given thumbprint algorithm.
    * @param trustedChain Result of certificate chain verification
    * @param verifiedAssertions Whether SAML assertions have been verified against the server certificate
    */
    @Override
    public void onSuccess(X509Certificate[] chain, String thumbprint,
            Result verifyResult, boolean trustedChain, boolean verifiedAssertions)
            throws SSLException {
    }
}
