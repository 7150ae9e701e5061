/*
 * Stand-in for the maker's VMOMI client library: no network; a client is the in-process lookup
 * service stand-in at the given URI.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

/** How a client checks the server: trust store and thumbprint verifier. */
public class HttpClientConfiguration {

   private final HttpConfiguration httpConfiguration = new HttpConfiguration();

   public HttpConfiguration getHttpConfiguration() {
      return httpConfiguration;
   }

   /** The in-process lookup service stand-in has no TLS connection: nothing to check. */
   public static class HttpConfiguration {
      public void setTrustStore(KeyStore trustStore) {
      }

      public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      }
   }

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }
}
