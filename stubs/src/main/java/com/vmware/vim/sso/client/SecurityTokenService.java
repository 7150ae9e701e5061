/*
 * Stand-in for the maker's SSO client library: an in-process STS, no network. Users, passwords,
 * groups and the SSO domain come from standin.properties; the issuer is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import standin.Settings;

/** Issues tokens for the users of the stand-in settings and validates them. */
public class SecurityTokenService {

   private final SecurityTokenServiceConfig config;

   SecurityTokenService(SecurityTokenServiceConfig config) {
      this.config = config;
   }

   /**
    * @param userName the user's name, optionally followed by "@" and the SSO domain
    * @throws TokenRequestRejectedException for an unknown user, another domain or a wrong password
    */
   public SamlToken acquireToken(String userName, String password, TokenSpec tokenSpec)
         throws TokenRequestRejectedException {
      try {
         return config.getExecutorService().submit(() -> issueToken(userName, password, tokenSpec)).get();
      } catch (ExecutionException e) {
         if (e.getCause() instanceof TokenRequestRejectedException) {
            throw (TokenRequestRejectedException) e.getCause();
         }
         throw new IllegalStateException(e.getCause());
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      }
   }

   /** The STS side of a token request, run on the executor service. */
   private SamlToken issueToken(String userName, String password, TokenSpec tokenSpec)
         throws TokenRequestRejectedException {
      String domain = Settings.get("sso.domain");
      String name = userName;
      int at = userName.indexOf('@');
      if (at >= 0) {
         name = userName.substring(0, at);
         if (!domain.equalsIgnoreCase(userName.substring(at + 1))) {
            throw new TokenRequestRejectedException("Unknown domain of user " + userName);
         }
      }
      String expectedPassword = Settings.get("sso.user." + name + ".password");
      if (expectedPassword == null || !expectedPassword.equals(password)) {
         throw new TokenRequestRejectedException("Invalid credentials for user " + userName);
      }
      List<PrincipalId> groups = new ArrayList<>();
      for (String group : Settings.get("sso.user." + name + ".groups").split(",")) {
         groups.add(new PrincipalId(group.trim(), domain));
      }
      Date expiration = new Date(System.currentTimeMillis() + tokenSpec.getTokenLifetime() * 1000L);
      return new SamlToken(new PrincipalId(name, domain), groups, Settings.ssoCertificate(), expiration);
   }

   /** @throws InvalidTokenException when the token's issuer is not trusted or the token has expired */
   public void validateToken(SamlToken token) throws InvalidTokenException {
      if (!Arrays.asList(config.getTrustedCertificates()).contains(token.getIssuerCertificate())) {
         throw new InvalidTokenException("The token is not issued by a trusted certificate");
      }
      if (!token.getExpirationTime().after(new Date())) {
         throw new InvalidTokenException("The token expired at " + token.getExpirationTime());
      }
   }
}
