/*
 * Tests the SSO-backed MOB authenticator. One test requests STS tokens directly and checks their
 * subject, groups, rejection and thread cleanup. The other goes through authenticate and checks
 * the session it hands to the callback.
 */
package com.vmware.ph.sharedcfg.server.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.provider.VecsProvider;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.security.Security;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

public class MobAuthenticatorSsoTest {

   private final MobAuthenticatorSso authenticator = new MobAuthenticatorSso(Boolean.TRUE);

   @BeforeClass
   public static void vecsOfTheHost() {
      Security.addProvider(new VecsProvider());
   }

   @Test
   public void stsTokenCarriesTheUserAndItsGroupsAndAWrongPasswordIsRefused() throws Exception {
      // Live threads are recorded before any request, so threads created by the token requests can
      // be told apart.
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      SamlToken token = authenticator.getStsToken("administrator@example.local", "Admin!Secret1");

      // The user principal name given at login is split into the subject's name and domain.
      assertEquals("administrator", token.getSubject().getName());
      assertEquals("example.local", token.getSubject().getDomain());
      assertTrue(token.getGroupList().stream().map(PrincipalId::getName).anyMatch("Administrators"::equals));

      assertThrows(TokenRequestRejectedException.class,
            () -> authenticator.getStsToken("administrator@example.local", "wrong"));

      // the STS client's thread pool ends with each request
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
            // Each new pool thread gets up to five seconds to end before it is checked.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
         }
      }
   }

   @Test
   public void mobLoginHoldsTheTokenOrFallsBackToAnonymous() {
      AtomicReference<SessionAuthData> session = new AtomicReference<>();

      authenticator.authenticate("jdoe", "User!Secret1", session::set);
      // A successful login reports the user with its domain appended.
      assertEquals("jdoe@example.local", session.get().getUser());

      authenticator.authenticate("jdoe", "wrong", session::set);
      // A wrong password still calls back, with a session that holds no token.
      assertNull(((MobSessionAuthData) session.get()).getToken());
   }
}
