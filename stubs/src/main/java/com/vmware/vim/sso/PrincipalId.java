/*
 * Stand-in for the maker's SSO client library: an in-process STS, no network. Users, passwords,
 * groups and the SSO domain come from standin.properties; the issuer is the stand-in SSO certificate.
 */
package com.vmware.vim.sso;

/** A user or group: its name and the domain it belongs to. */
public class PrincipalId {

   private final String name;
   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }

   @Override
   public String toString() {
      return name + "@" + domain;
   }
}
