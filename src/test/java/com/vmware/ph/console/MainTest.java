/*
 * Runs the command-line Main against an in-memory directory configured from ph.properties, then
 * checks what it prints and what it stores. Each test gets a fresh directory. run swaps in a
 * loader that returns a copy of the test's properties and captures standard output and error for
 * the assertions. Stored consents are read back directly through LdapStuff, bound with the
 * configured user DN and password, so Main's own read path is not involved.
 */
package com.vmware.ph.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.vmware.identity.interop.ldap.LdapException;
import com.vmware.ph.ldap.impl.LdapConnectionProviderUserDnPasswordImpl;
import com.vmware.ph.sharedcfg.server.impl.ldap.LdapStuff;
import com.vmware.vim.binding.phonehome.data.ConsentConfiguration;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DirectoryServer;

public class MainTest {

   private InMemoryDirectoryServer directory;
   private Properties props;
   private String out;
   private String err;

   @Before
   public void startDirectory() throws Exception {
      props = new PropertiesLoader().load("ph.properties");
      // Port 0 lets the directory choose a free port. The chosen port is written back afterwards
      // so that Main connects to it.
      props.setProperty("vmdir.ph.port", "0");
      directory = DirectoryServer.start(props);
      props.setProperty("vmdir.ph.port", Integer.toString(directory.getListenPort()));
   }

   @After
   public void stopDirectory() {
      directory.shutDown(true);
   }

   /** Runs Main as the program does, with ph.properties pointed at the test directory. */
   private void run(String... args) throws Exception {
      PropertiesLoader loader = new PropertiesLoader() {
         @Override
         public Properties load(String fileName) {
            // Each load returns a clone, so a run cannot alter the test's properties. Changes the
            // test makes between runs, such as a wrong password, still reach the next run.
            return (Properties) props.clone();
         }
      };
      // The original streams are restored in finally, so the console gets them back even when
      // execute throws, and out and err are still filled for the assertions.
      PrintStream stdout = System.out;
      PrintStream stderr = System.err;
      ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
      ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(outBytes, true));
      System.setErr(new PrintStream(errBytes, true));
      try {
         new Main(loader, new Main.CeipInstallerAssistantFactory()).execute(args);
      } finally {
         System.setOut(stdout);
         System.setErr(stderr);
         out = outBytes.toString();
         err = errBytes.toString();
      }
   }

   private ConsentConfigurationData stored() {
      // Reads the current directory contents independently of Main.
      return new LdapStuff(props.getProperty("vmdir.ph.domainDn")).readConsentConfigrationData(devProvider());
   }

   private LdapConnectionProviderUserDnPasswordImpl devProvider() {
      return new LdapConnectionProviderUserDnPasswordImpl("ldap", "localhost", directory.getListenPort(),
            props.getProperty("vmdir.ph.userName"), props.getProperty("vmdir.ph.password"));
   }

   @Test
   public void getOnFreshDirectoryCreatesContainersThenReadsStoredStatus() throws Exception {
      run("GET_CEIP_ENABLED");
      // On an empty directory the read reports the missing containers on error output, yet still
      // prints false.
      assertTrue(err.contains("PhoneHome containers are not created"));
      assertEquals("CEIP STATUS: false", out.trim());

      run("CEIP_ENABLED", "True");
      run("GET_CEIP_ENABLED");
      assertEquals("CEIP STATUS: true", out.trim());
   }

   @Test
   public void setStoresBothConsentsAndRaisesVersionOnlyOnChange() throws Exception {
      run("CEIP_ENABLED", "TRUE");
      assertTrue(out.contains("is successfully updated to"));
      ConsentConfigurationData data = stored();
      // The first set on an empty store writes version 2 for both consents.
      assertEquals("2", data.getVersion());
      assertEquals(2, data.getConsentConfigurations().length);
      for (ConsentConfiguration cc : data.getConsentConfigurations()) {
         assertTrue(cc.isConsentAccepted());
      }

      run("CEIP_ENABLED", "true");
      assertTrue(out.contains("There is already CeipConsent with consentAccepted = true"));
      // Setting the value it already has changes nothing, so the version stays 2.
      assertEquals("2", stored().getVersion());

      run("CEIP_ENABLED", "false");
      // A real change raises the version by two, from 2 to 4.
      assertEquals("4", stored().getVersion());
   }

   @Test
   public void setAppendsAMissingConsentId() throws Exception {
      LdapStuff ldapStuff = new LdapStuff(props.getProperty("vmdir.ph.domainDn"));
      // Prepares a store holding only consent id 1 at version 5, so the run has to add the second
      // id. The result has two consents at version 7, again two above.
      ldapStuff.getCallableThatCreatesContainers(devProvider()).call();
      ldapStuff.writeConsentConfigurationData(devProvider(),
            new ConsentConfigurationData(new ConsentConfiguration[] { new ConsentConfiguration(false, 1, null) }, "5"));

      run("CEIP_ENABLED", "False");

      ConsentConfigurationData data = stored();
      assertEquals("7", data.getVersion());
      assertEquals(2, data.getConsentConfigurations().length);
   }

   @Test
   public void invalidArgumentsFail() {
      // true and false are accepted in any letter case; other text or a missing value fails. Two
      // commands in one call fail with IllegalArgumentException.
      assertThrows(Exception.class, () -> run("CEIP_ENABLED", "yes"));
      assertTrue(err.contains(Main.INVALID_CEIP_ENABLED_PARAM));
      assertThrows(Exception.class, () -> run("CEIP_ENABLED"));
      assertTrue(err.contains(Main.INVALID_CEIP_ENABLED_PARAM));
      assertThrows(IllegalArgumentException.class, () -> run("GET_CEIP_ENABLED", "CEIP_ENABLED", "true"));
      assertTrue(err.contains(Main.INVALID_COMMAND_EXECUTION));
   }

   @Test
   public void devModeBindsAsTheConfiguredUserAndAWrongPasswordFails() throws Exception {
      run("--devMode", "CEIP_ENABLED", "True");
      run("GET_CEIP_ENABLED");
      assertEquals("CEIP STATUS: true", out.trim());

      // The next run's clone picks up this wrong password, so the dev-mode bind fails with
      // LdapException.
      props.setProperty("vmdir.ph.password", "wrong");
      assertThrows(LdapException.class, () -> run("--devMode", "GET_CEIP_ENABLED"));
   }

   @Test
   public void missingKeyIsNamed() {
      RuntimeException e = assertThrows(RuntimeException.class,
            () -> new Main(null, null).getConfigProperty(new Properties(), "vmdir.ph.host"));
      assertTrue(e.getMessage().contains("vmdir.ph.host"));
   }
}
