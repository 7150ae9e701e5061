/*
 * Stand-in for the maker's SSO client library: an in-process STS, no network. Users, passwords,
 * groups and the SSO domain come from standin.properties; the issuer is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.client;

/** What token to issue: its lifetime in seconds. */
public class TokenSpec {

   private final long tokenLifetime;

   private TokenSpec(long tokenLifetime) {
      this.tokenLifetime = tokenLifetime;
   }

   public long getTokenLifetime() {
      return tokenLifetime;
   }

   public static class Builder {
      private final long tokenLifetime;

      public Builder(long tokenLifetime) {
         this.tokenLifetime = tokenLifetime;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(tokenLifetime);
      }
   }
}
