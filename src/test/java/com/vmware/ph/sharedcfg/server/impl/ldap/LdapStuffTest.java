/*
 * Tests LdapStuff. One test feeds hand-made entries to its LDAP-to-VMODL transformer; the other
 * writes through a real connection to an in-memory directory. Each hand-made entry uses its common
 * name as both its DN and its only attribute value. That lets one name such as
 * vmwPhConsentConfig_v10_id2_false carry the version, id and accepted flag.
 */
package com.vmware.ph.sharedcfg.server.impl.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.vmware.identity.interop.ldap.ILdapEntry;
import com.vmware.identity.interop.ldap.LdapValue;
import com.vmware.ph.ldap.impl.LdapConnectionProviderUserDnPasswordImpl;
import com.vmware.vim.binding.phonehome.data.ConsentConfiguration;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;

import java.util.Properties;

import org.junit.Test;

import standin.DirectoryServer;

public class LdapStuffTest {

   private static ILdapEntry entry(String cn) {
      return new ILdapEntry() {
         @Override
         public String getDN() {
            return "cn=" + cn;
         }

         @Override
         public LdapValue[] getAttributeValues(String attribute) {
            return new LdapValue[] { new LdapValue(cn) };
         }
      };
   }

   @Test
   public void onlyTheNewestVersionIsReadAndANotAcceptedDuplicateWins() {
      // Two entries at version 10 share id 2, one of them not accepted, and one entry at version 9
      // has id 1. The result is version 10 with only id 2, not accepted. So older versions are
      // dropped and the not-accepted duplicate wins.
      ConsentConfigurationData data = new LdapStuff.LdapToVmodlTransformer().transformConsentConfigurationArray(
            new ILdapEntry[] { entry("vmwPhConsentConfig_v10_id2_false"), entry("vmwPhConsentConfig_v10_id2_true"),
                  entry("vmwPhConsentConfig_v9_id1_true") });

      assertEquals("10", data.getVersion());
      assertEquals(1, data.getConsentConfigurations().length);
      assertEquals(2, data.getConsentConfigurations()[0].getConsentId());
      assertFalse(data.getConsentConfigurations()[0].isConsentAccepted());
   }

   @Test
   public void duplicateIdsAreRefusedBeforeAnythingIsDeleted() throws Exception {
      Properties props = new Properties();
      props.load(LdapStuffTest.class.getResourceAsStream("/ph.properties"));
      // Port 0 lets the directory take a free port, and the provider below is built with the
      // actual one.
      props.setProperty("vmdir.ph.port", "0");
      InMemoryDirectoryServer directory = DirectoryServer.start(props);
      try {
         LdapConnectionProviderUserDnPasswordImpl provider = new LdapConnectionProviderUserDnPasswordImpl("ldap",
               "localhost", directory.getListenPort(), props.getProperty("vmdir.ph.userName"),
               props.getProperty("vmdir.ph.password"));
         LdapStuff ldapStuff = new LdapStuff(props.getProperty("vmdir.ph.domainDn"));
         // The containers are created before the first write.
         ldapStuff.getCallableThatCreatesContainers(provider).call();
         ldapStuff.writeConsentConfigurationData(provider,
               new ConsentConfigurationData(new ConsentConfiguration[] { new ConsentConfiguration(true, 2, null) }, "4"));

         // Two entries with id 3 at version 6 are refused. Reading back still gives version 4 with
         // one consent, so the refusal came before the old entries were removed.
         assertThrows(IllegalArgumentException.class, () -> ldapStuff.writeConsentConfigurationData(provider,
               new ConsentConfigurationData(new ConsentConfiguration[] { new ConsentConfiguration(false, 3, null),
                     new ConsentConfiguration(true, 3, null) }, "6")));

         ConsentConfigurationData stored = ldapStuff.readConsentConfigrationData(provider);
         assertEquals("4", stored.getVersion());
         assertEquals(1, stored.getConsentConfigurations().length);
      } finally {
         directory.shutDown(true);
      }
   }
}
