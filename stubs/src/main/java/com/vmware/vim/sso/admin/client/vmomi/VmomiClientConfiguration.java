/*
 * Stand-in for the maker's SSO admin client library: an in-process SSO admin server, no network.
 * Its certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;

/** The admin server's address and how its certificate is checked. */
public class VmomiClientConfiguration {

   private final URI serverUri;
   private final SslConfiguration sslConfiguration;

   private VmomiClientConfiguration(URI serverUri, SslConfiguration sslConfiguration) {
      this.serverUri = serverUri;
      this.sslConfiguration = sslConfiguration;
   }

   public URI getServerUri() {
      return serverUri;
   }

   public SslConfiguration getSslConfiguration() {
      return sslConfiguration;
   }

   public static class SslConfiguration {
      private final KeyStore trustStore;

      /** The stand-in checks the certificate against the trust store alone. */
      public SslConfiguration(ThumbprintVerifier thumbprintVerifier, KeyStore trustStore, String thumbprint) {
         this.trustStore = trustStore;
      }

      public KeyStore getTrustStore() {
         return trustStore;
      }
   }

   public static class Builder {
      private final URI serverUri;
      private SslConfiguration sslConfiguration;

      public Builder(URI serverUri) {
         this.serverUri = serverUri;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(serverUri, sslConfiguration);
      }
   }
}
