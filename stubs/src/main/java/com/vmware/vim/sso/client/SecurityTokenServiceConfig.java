/*
 * Stand-in for the maker's SSO client library: an in-process STS, no network. Users, passwords,
 * groups and the SSO domain come from standin.properties; the issuer is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

/** Where the STS is and which certificates may sign its tokens. */
public class SecurityTokenServiceConfig {

   private final X509Certificate[] trustedCertificates;
   private final ExecutorService executorService;

   /** The STS requests run on the executor service. */
   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] trustedCertificates,
         ExecutorService executorService) {
      this.trustedCertificates = trustedCertificates;
      this.executorService = executorService;
   }

   public ExecutorService getExecutorService() {
      return executorService;
   }

   public X509Certificate[] getTrustedCertificates() {
      return trustedCertificates;
   }

   public static class ConnectionConfig {
      /** The STS stand-in runs in process: there is no connection to configure. */
      public ConnectionConfig(URL url, X509Certificate[] trustedServerCertificates, KeyStore trustStore) {
      }
   }
}
