/*
 * Stand-in for the maker's SSO admin client library: an in-process SSO admin server, no network.
 * Its certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.exception.CertificateValidationException;

import java.security.KeyStore;
import java.security.KeyStoreException;

import standin.Settings;

public class AdminClientFactory {

   private final VmomiClientConfiguration config;

   public AdminClientFactory(VmomiClientConfiguration config) {
      this.config = config;
   }

   /**
    * @throws CertificateValidationException when the configured key store does not trust the SSO
    * server's certificate
    */
   public AdminClient createAdminClient() {
      KeyStore trustStore = config.getSslConfiguration().getTrustStore();
      try {
         if (trustStore.getCertificateAlias(Settings.ssoCertificate()) == null) {
            throw new CertificateValidationException(
                  "The SSO admin server's certificate at " + config.getServerUri() + " is not trusted");
         }
      } catch (KeyStoreException e) {
         throw new CertificateValidationException("Cannot read the trust store: " + e.getMessage());
      }
      return new AdminClient();
   }
}
