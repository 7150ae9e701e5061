/*
 * Tests the shared config server end to end. Each test starts an in-memory directory from
 * ph.properties, starts the server through SharedConfigServer.start and logs in an administrator
 * MOB session. Calls go through server.invoke with a session, a request token, the managed object
 * name, the method name and its arguments. The command line, through Main, reads and writes the
 * same directory, so the two sides are checked against each other.
 */
package com.vmware.ph.sharedcfg.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.vmware.ph.console.CeipInstallerAssistant;
import com.vmware.ph.console.Main;
import com.vmware.ph.sharedcfg.server.auth.MobAuthenticatorSso;
import com.vmware.vim.binding.phonehome.data.ConsentConfiguration;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.phonehome.data.ProxySettings;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.server.VmomiServer;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DirectoryServer;

/** Through the server start and the host stand-in, on the directory of ph.properties. */
public class SharedConfigServerTest {

   /**
    * The name the consent service is registered under: its binding interface's simple name.
    */
   private static final String CONSENTS = "ConsentConfigurationService";

   private InMemoryDirectoryServer directory;
   private VmomiServer server;
   private SessionAuthData admin;

   @Before
   public void start() throws Exception {
      Properties props = new Properties();
      // The port is not overridden here, so the directory listens on the port named in
      // ph.properties, the same file Main is started from.
      props.load(SharedConfigServerTest.class.getResourceAsStream("/ph.properties"));
      directory = DirectoryServer.start(props);
      server = SharedConfigServer.start();
      admin = server.login("administrator@example.local", "Admin!Secret1");
   }

   @After
   public void stop() {
      directory.shutDown(true);
   }

   private static ConsentConfigurationData consents(String version, ConsentConfiguration... consents) {
      return new ConsentConfigurationData(consents, version);
   }

   private static boolean commandLineStatus() throws Exception {
      // Reads the status the way the command line does, through a CeipInstallerAssistant on the
      // same directory.
      return new Main().withDirectory(false, CeipInstallerAssistant::new).getCeipStatus();
   }

   @Test
   public void consentsStoredByTheServerAreReadByTheCommandLineAndTheOtherWayRound() throws Exception {
      // A fresh directory reads as version 0.
      assertEquals("0", ((ConsentConfigurationData) server.invoke(admin, null, CONSENTS, "get")).getVersion());

      server.invoke(admin, null, CONSENTS, "set",
            consents("2", new ConsentConfiguration(true, 1, null), new ConsentConfiguration(true, 2, null)));
      assertTrue(commandLineStatus());

      new Main().withDirectory(false, CeipInstallerAssistant::new).updateCeipStatus(false);
      ConsentConfigurationData stored = (ConsentConfigurationData) server.invoke(admin, null, CONSENTS, "get");
      // After the command line sets false, the version goes from 2 to 4 and every consent is not
      // accepted.
      assertEquals("4", stored.getVersion());
      for (ConsentConfiguration cc : stored.getConsentConfigurations()) {
         assertFalse(cc.isConsentAccepted());
      }
      // Passes without a fault for the administrator session.
      server.invoke(admin, null, CONSENTS, "validatePrivilegeForSet");
   }

   @Test
   public void duplicateIdsOrNoDataAreAnInvalidArgumentAndLeaveTheStoreUntouched() throws Exception {
      // Stores version 2 first, so the refused sets can be checked against it afterwards.
      server.invoke(admin, null, CONSENTS, "set", consents("2", new ConsentConfiguration(true, 2, null)));

      // Two consents with id 2 are refused, and so is null data. Afterwards the status still reads
      // true and the version is still 2, so nothing was written or removed.
      assertThrows(InvalidArgument.class, () -> server.invoke(admin, null, CONSENTS, "set",
            consents("4", new ConsentConfiguration(false, 2, null), new ConsentConfiguration(true, 2, null))));
      assertThrows(InvalidArgument.class, () -> server.invoke(admin, null, CONSENTS, "set", (Object) null));

      assertTrue(commandLineStatus());
      assertEquals("2", ((ConsentConfigurationData) server.invoke(admin, null, CONSENTS, "get")).getVersion());
   }

   @Test
   public void instanceIdAndProxySettings() throws Exception {
      // No session and no token are passed, since the instance id is open to anonymous callers.
      assertEquals("hard-coded-instance-id", server.invoke(null, null, "InstanceIdService", "get"));

      ProxySettings[] proxies = { new ProxySettings("proxy.example.local", 3128, null, null) };
      server.invoke(admin, null, "NetworkConfigurationService", "set", (Object) proxies);
      // assertEquals on arrays compares references, so get must return the very array that set
      // stored.
      assertEquals(proxies, server.invoke(admin, null, "NetworkConfigurationService", "get"));
   }

   @Test
   public void onlyAdministratorsAndTheSolutionUserMaySet() throws Exception {
      // An ordinary user may read but fails the administrator check; the solution user passes it.
      SessionAuthData user = server.login("jdoe", "User!Secret1");
      server.invoke(user, null, CONSENTS, "get");
      assertThrows(SecurityError.class, () -> server.invoke(user, null, CONSENTS, "validatePrivilegeForSet"));

      server.invoke(server.login("vpxd-extension-1", "Solution!Secret1"), null, CONSENTS, "validatePrivilegeForSet");

      // no MOB session: the request's token decides
      server.invoke(null, new MobAuthenticatorSso(Boolean.TRUE).getStsToken("administrator", "Admin!Secret1"),
            CONSENTS, "validatePrivilegeForSet");
      // With neither a session nor a token, even get is refused.
      assertThrows(SecurityError.class, () -> server.invoke(null, null, CONSENTS, "get"));
   }

   @Test
   public void aWrongPasswordGivesAnAnonymousMobSession() {
      // A failed MOB login still yields a session, but it has no user and cannot read.
      SessionAuthData anonymous = server.login("administrator", "wrong");
      assertNull(anonymous.getUser());
      assertThrows(SecurityError.class, () -> server.invoke(anonymous, null, CONSENTS, "get"));
   }
}
