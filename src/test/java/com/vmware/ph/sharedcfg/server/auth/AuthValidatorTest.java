/*
 * Tests AuthValidator directly. validate builds an Activation for a method named set with the
 * given privilege, an optional MOB session token and an optional request token. It runs the
 * validator and returns the fault it reported, or null. Tokens carry one subject and one
 * Administrators group whose domain each test chooses. The validator is given a domain DN whose
 * components match the accepted group domain, and certificates from a factory built with false.
 */
package com.vmware.ph.sharedcfg.server.auth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.sso.StsTrustedCertificatesFactory;
import com.vmware.provider.VecsProvider;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.Request;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuthValidatorTest {

   @BeforeClass
   public static void vecsOfTheHost() {
      Security.addProvider(new VecsProvider());
   }

   private final StsTrustedCertificatesFactory stsCertificates = new StsTrustedCertificatesFactory(false);
   private final AuthValidator validator = new AuthValidator(stsCertificates, "dc=example,dc=local");

   private static SamlToken token(String groupDomain, X509Certificate issuer) {
      return new SamlToken(new PrincipalId("jdoe", "example.local"),
            Collections.singletonList(new PrincipalId("Administrators", groupDomain)), issuer,
            new Date(System.currentTimeMillis() + 60_000));
   }

   /** @return the fault the validator set, or null when it found the call valid */
   private Exception validate(String privilegeId, SamlToken mobToken, SamlToken requestToken) {
      Activation activation = new Activation(new ManagedMethod("set", privilegeId, null),
            new Session(mobToken == null ? null : new MobSessionAuthData(mobToken)), new Request(null, requestToken));
      AtomicReference<Exception> fault = new AtomicReference<>();
      // Only a fault is recorded. setValid leaves the reference null, which is how a valid call
      // shows up.
      validator.validate(activation, new ActivationValidator.Future() {
         @Override
         public void setValid() {
         }

         @Override
         public void setFault(Exception e) {
            fault.set(e);
         }
      });
      return fault.get();
   }

   @Test
   public void administratorsOfTheSsoDomainOnly() {
      // The same group passes only when its domain matches the validator's domain DN.
      assertNull(validate("SSO.Administrator", token("example.local", null), null));
      assertTrue(validate("SSO.Administrator", token("other.local", null), null) instanceof SecurityError);
   }

   @Test
   public void anUnknownPrivilegeIsRefused() {
      // A privilege other than SSO.Administrator is refused even for an administrator.
      assertTrue(validate("System.Read", token("example.local", null), null) instanceof SecurityError);
   }

   @Test
   public void aRequestTokenCountsOnlyWhenItsIssuerIsTrusted() {
      // The first trusted STS certificate serves as the issuer. With no privilege and no MOB
      // session, the request token alone decides: it passes with that issuer and is refused with
      // none.
      X509Certificate sso = stsCertificates.getStsTrustedCertificates().get(0);
      assertNull(validate(null, null, token("example.local", sso)));
      assertTrue(validate(null, null, token("example.local", null)) instanceof SecurityError);
   }
}
