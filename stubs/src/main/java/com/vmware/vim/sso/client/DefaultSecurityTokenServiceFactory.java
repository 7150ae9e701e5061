/*
 * Stand-in for the maker's SSO client library: an in-process STS, no network. Users, passwords,
 * groups and the SSO domain come from standin.properties; the issuer is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.client;

public final class DefaultSecurityTokenServiceFactory {

   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new SecurityTokenService(config);
   }
}
