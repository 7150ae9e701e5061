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

   /** The lookup service's certificate is trusted when the trust store holds it or the verifier matches it. */
   public static class HttpConfiguration {
      private KeyStore trustStore;
      private ThumbprintVerifier thumbprintVerifier;

      public KeyStore getTrustStore() {
         return trustStore;
      }

      public void setTrustStore(KeyStore trustStore) {
         this.trustStore = trustStore;
      }

      public ThumbprintVerifier getThumbprintVerifier() {
         return thumbprintVerifier;
      }

      public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
         this.thumbprintVerifier = thumbprintVerifier;
      }
   }

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }
}
