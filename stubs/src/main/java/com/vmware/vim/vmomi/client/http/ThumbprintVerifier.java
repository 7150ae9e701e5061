/*
 * Stand-in for the maker's VMOMI client library: no network; a client is the in-process lookup
 * service stand-in at the given URI.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/** Decides whether a server certificate's thumbprint is accepted. */
public interface ThumbprintVerifier {

   enum Result {
      MATCH, MISMATCH
   }

   Result verify(String thumbprint);

   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
         boolean verifiedAssertions) throws SSLException;
}
