/*
 * Logs a MOB user in through SSO: the Lookup Service is searched for the SSO admin and STS
 * endpoints, the admin service supplies trusted certificates, and the STS issues a token for the
 * user name and password, which is then validated. The token is stored in the session as
 * MobSessionAuthData for AuthValidator to read; any failure leaves a session with a null token,
 * which AuthValidator treats as not logged in.
 */
package com.vmware.ph.sharedcfg.server.auth;

import com.vmware.ph.ls.LookupServiceSearch;
import com.vmware.ph.sso.LookupServiceUrlProvider;
import com.vmware.ph.sso.SsoAdminClientFactory;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.vmomi.server.mob.Authenticator;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSO based MOB authentication. Acquires an SSO STS token for the given
 * credentials; when that fails the MOB session continues as anonymous.
 *
 */
public class MobAuthenticatorSso implements Authenticator {
   private static final Logger log = LoggerFactory.getLogger(MobAuthenticatorSso.class);

   private final LookupServiceUrlProvider lookupServiceUrlProvider;
   /**
    * Defaults to true, and a null passed to the constructor keeps that default; it is handed to
    * LookupServiceSearch, which then rewrites endpoint addresses for the local Envoy sidecar.
    */
   private Boolean shouldUseEnvoySidecar = true;

   public MobAuthenticatorSso(Boolean shouldUseEnvoySidecar) {
      this(new LookupServiceUrlProvider(shouldUseEnvoySidecar), shouldUseEnvoySidecar);
   }

   private MobAuthenticatorSso(LookupServiceUrlProvider lookupServiceUrlProvider,
                              Boolean shouldUseEnvoySidecar) {
      this.lookupServiceUrlProvider = lookupServiceUrlProvider;
      if (shouldUseEnvoySidecar != null) {
         this.shouldUseEnvoySidecar = shouldUseEnvoySidecar;
      }
   }

   @Override
   public void authenticate(String user, String password, Authenticator.Future f) {
      try {
         SamlToken token = getStsToken(user, password);
         f.setSessionAuthData(new MobSessionAuthData(token));
      } catch (Exception e) {
         log.warn("Failed MOB authentication against the SSO registered at LookupService "
            + lookupServiceUrlProvider + ". Continuing with unauthenticated (anonymous) MOB session.",
             e);
         // Fall back to an anonymous MOB session
         f.setSessionAuthData(new MobSessionAuthData(null));
      }
   }

   public SamlToken getStsToken(String userName, String pass) throws MalformedURLException,
         com.vmware.vim.sso.client.exception.InternalError, ServerCommunicationException, ServerSecurityException,
         RequestExpiredException, TimeSynchronizationException, InvalidTokenException,
         TokenRequestRejectedException, CertificateValidationException
   {
      // A new search is built on each call, so the Lookup Service URL and both endpoints are
      // looked up afresh for every login.
      LookupServiceSearch lss = new LookupServiceSearch(lookupServiceUrlProvider.getLookupServiceUrl(), this.shouldUseEnvoySidecar);
      LookupServiceSearch.SimpleEndpoint admin = lss.findSsoAdminEndpoint();
      LookupServiceSearch.SimpleEndpoint sts = lss.findSsoStsEndpoint();

      // Admin Client
      AdminClient adminClient = SsoAdminClientFactory.createAdminClient(admin.getAddress(), admin.getTrustAnchors());
      ServerConfigurator configurator = adminClient.getServerConfigurator();
      // These certificates from the SSO server configuration are given both to the STS connection
      // config and to the STS client config below.
      Collection<X509Certificate> trustedCerts = configurator.getTrustedCertificates();

      // Security Token Service
      URL stsUrl = sts.getAddress().toURL();
      SecurityTokenServiceConfig.ConnectionConfig connConfig = new SecurityTokenServiceConfig.ConnectionConfig(stsUrl, trustedCerts.toArray(new X509Certificate[0]), null);
      // The pool is handed to the STS config and shut down in the finally block whether the token
      // is returned or acquisition throws.
      ExecutorService executorService = Executors.newFixedThreadPool(1);
      try {
         SecurityTokenServiceConfig config = new SecurityTokenServiceConfig(connConfig, trustedCerts.toArray(new X509Certificate[0]), executorService);

         SecurityTokenService stsClient = DefaultSecurityTokenServiceFactory.getSecurityTokenService(config);

         final TokenSpec tokenSpec =
            new TokenSpec.Builder(86400L).createTokenSpec();
         SamlToken token = stsClient.acquireToken(userName, pass, tokenSpec);

         // Validation to assure that token is correct
         stsClient.validateToken(token);
         return token;
      } finally {
         executorService.shutdown();
      }
   }
}
