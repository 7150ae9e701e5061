/*
 * Stores phone-home consent settings in an LDAP directory under a domain DN and reads them back.
 * The constructor derives two container DNs once, and every later call builds entries beneath
 * them. Writing clears the consent container subtree, recreates the container and adds one child
 * entry per consent, with the version, consent id and accepted flag packed into the entry's cn.
 * Reading searches that subtree, drops the container's own entry and parses each child cn back
 * into a consent. It then keeps only the newest version and collapses duplicates, letting a
 * declined consent win. Every call opens and closes its own connection from the given provider.
 */
package com.vmware.ph.sharedcfg.server.impl.ldap;

import com.vmware.identity.interop.ldap.AlreadyExistsLdapException;
import com.vmware.identity.interop.ldap.ILdapConnection;
import com.vmware.identity.interop.ldap.ILdapEntry;
import com.vmware.identity.interop.ldap.ILdapMessage;
import com.vmware.identity.interop.ldap.LdapException;
import com.vmware.identity.interop.ldap.LdapMod;
import com.vmware.identity.interop.ldap.LdapScope;
import com.vmware.identity.interop.ldap.LdapValue;
import com.vmware.identity.interop.ldap.NoSuchAttributeLdapException;
import com.vmware.ph.ldap.LdapConnectionProvider;
import com.vmware.vim.binding.phonehome.data.ConsentConfiguration;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapStuff {
   private static final Logger log = LoggerFactory.getLogger(LdapStuff.class);

   private static final String PHONE_HOME_CONTAINER = "PhoneHome";
   /**
    * Package-visible RDN prefix ("cn=PhoneHome,"), prepended to the rest of a DN to form the
    * phone-home container's DN.
    */
   static final String CN_PHONE_HOME_CONTAINER = "cn=" + PHONE_HOME_CONTAINER + ",";

   private static final String CONSENT_CONFIG_CONTAINER = "ConsentConfigContainer";
   static final String CN_CONSENT_CONFIG_CONTAINER = "cn=" + CONSENT_CONFIG_CONTAINER + ",";

   /**
    * Both DNs are fixed at construction and never change, so one instance can serve any number of
    * calls.
    */
   private final String dnPhoneHomeContainer;
   private final String dnConsentConfigContainer;

   /**
    * Create an object capable to access LDAP storage as needed for the Consent Configuration
    * service.
    *
    * @param domainDn the distinguished name of the VMware Identity domain to use. E.g. for domain
    * "vsphere.local" the DN must be "dc=vsphere,dc=local".
    */
   public LdapStuff(String domainDn) {
      log.debug("Creating LdapStuff facade with domain DN: {}", domainDn);

      // For domainDn "dc=vsphere,dc=local" this gives
      // "cn=PhoneHome,cn=Services,dc=vsphere,dc=local".
      dnPhoneHomeContainer = CN_PHONE_HOME_CONTAINER + "cn=Services," + domainDn;
      // The consent container is a child of the phone-home container, e.g.
      // "cn=ConsentConfigContainer,cn=PhoneHome,cn=Services,dc=vsphere,dc=local".
      dnConsentConfigContainer = CN_CONSENT_CONFIG_CONTAINER + dnPhoneHomeContainer;
   }

   /**
    * @return {@link Callable} that creates the root {@code cn=PhoneHome} and Consent Configuration
    * containers in Lotus. Creating one of these containers may fail, but the rest will not be
    * affected, i.e. the containers are always tried to be created.
    * @param provider A provider for a new connection to LDAP server. The implementation
    * uses this connection.
    */
   public Callable<Boolean> getCallableThatCreatesContainers(final LdapConnectionProvider provider) {
      return new Callable<Boolean>() {
         @Override
         public Boolean call() throws Exception {
            // Both create methods catch their own LdapException and only log it, so true is
            // returned even when a container could not be made; false is returned only when an
            // LdapException escapes from elsewhere in this try block.
            try (ILdapConnection conn = provider.openNewConnection()) {
               // The phone-home container must come first because the consent container's DN sits
               // beneath it.
               createContainerPhoneHome(conn);
               createContainerConsentConfig(conn);
               return true;
            } catch (LdapException e) {
               log.warn("Creating consent configuration containers failed for an unknown reason."
                        + " Most likely the Consent Configuration service will not be able to work"
                        + " correctly. Investigate the root cause for details.", e);

               return false;
            }
         }
      };
   }

   /**
    * Read all Consent Configuration data from underlying Lotus backend.
    *
    * @param provider objects capable to provide necessary LDAP connection.
    * @return the Consent Configuration data.
    */
   public ConsentConfigurationData readConsentConfigrationData(LdapConnectionProvider provider) {
      ConsentConfigurationData res;

      try (ILdapConnection connection = provider.openNewConnection()) {
         // Subtree scope returns the container entry itself as well as its children;
         // filterRootEntry removes the container before the children are parsed.
         try (ILdapMessage message =
               connection.search(dnConsentConfigContainer,
                     LdapScope.SCOPE_SUBTREE,
                     null,
                     new String[] {},
                     false
               ))
         {
            ILdapEntry[] entries = filterRootEntry(message);
            res = new LdapToVmodlTransformer().transformConsentConfigurationArray(entries);
            log.debug("Found {} entries for DN = {}", entries.length, dnConsentConfigContainer);
         }// try read
      }// try connection

      return res;
   }

   /**
    * Write Consent Configuration data to underlying Lotus backend.
    *
    * @param provider objects capable to provide necessary LDAP connection.
    * @param consentConfigData the Consent Configuration data.
    */
   public void writeConsentConfigurationData(
         LdapConnectionProvider provider,
         ConsentConfigurationData consentConfigData) {

      // A null argument is rejected with IllegalArgumentException before any connection is opened.
      // A null consent array skips the uniqueness check and simply writes no entries.
      validateArguments_consentConfigNotEmpty(consentConfigData);
      if (null != consentConfigData.consentConfigurations) {
         validateArguments_uniqueConsentIds(consentConfigData);
      }

      ConsentConfiguration[] consentConfigs = consentConfigData.getConsentConfigurations();
      String version = consentConfigData.getVersion();

      try (ILdapConnection conn = provider.openNewConnection()) {
         // deleteObjectTree removes the container along with its children, so the container has to
         // be recreated before the consent entries can be added under it.
         deleteConsents(conn);
         createContainerConsentConfig(conn);
         writeConsents(conn, consentConfigs, version);
      }
   }

   /**
    * If the entry already exists, this only logs at debug level. Any other LdapException is logged
    * and swallowed, so the caller carries on as if the call had worked.
    */
   void createContainerPhoneHome(ILdapConnection conn) {
      try {
         conn.addObject(dnPhoneHomeContainer,
               new LdapMod[] {
                     new LdapMod(LdapMod.LdapModOperation.ADD, "cn", PHONE_HOME_CONTAINER),
                     new LdapMod(LdapMod.LdapModOperation.ADD, "objectClass", "container") }
         );
      } catch (AlreadyExistsLdapException e) {
         log.debug(dnPhoneHomeContainer + " container already exists. It's OK - no need to create it.");
      } catch (LdapException e) {
         log.error("PhoneHome root container '" + dnPhoneHomeContainer + "' could not be created"
                  + " due to LDAP (Lotus) error, see exception for details. Most likely the"
                  + " container was not created successfully, which will result in inability of the"
                  + " Consent Configuration Service to work correctly"
                  + " Manually investigate and fix the root cause which is most likely in Lotus.", e);
      }
   }

   /**
    * Same handling as the phone-home container: an existing entry counts as success, and other
    * LDAP errors are logged but not rethrown.
    */
   void createContainerConsentConfig(ILdapConnection conn) {
      try {
         conn.addObject(dnConsentConfigContainer,
               new LdapMod[] {
                     new LdapMod(LdapMod.LdapModOperation.ADD, "cn", CONSENT_CONFIG_CONTAINER),
                     new LdapMod(LdapMod.LdapModOperation.ADD, "objectClass", "container") }
         );
      } catch (AlreadyExistsLdapException e) {
         log.debug("{} container for PhoneHome configuration already exists. It's OK - no need to create it.",
               dnConsentConfigContainer);
      } catch (LdapException e) {
         log.error("PhoneHome Consent Configuration container '" + dnConsentConfigContainer + "' could not be created"
               + " due to LDAP (Lotus) error, see exception for details. Most likely the"
               + " container was not created successfully, which will result in inability of the"
               + " Consent Configuration Service to work correctly (read and write of consent configurations cannot be done)."
               + " Manually investigate and fix the root cause which is most likely in Lotus.", e);
      }
   }

   /**
    * A null array writes nothing. Entries are added in array order, and an exception from
    * addObject is not caught, so it stops the loop and leaves the entries already added in place.
    */
   void writeConsents(
         ILdapConnection conn,
         ConsentConfiguration[] consentConfigs,
         String version) {

      if (null != consentConfigs) {
         for (ConsentConfiguration cc : consentConfigs) {
            writeConsent(conn, cc, version);
         }
      }
   }

   private void writeConsent(ILdapConnection conn, ConsentConfiguration consentConfig, String version) {
      List<LdapMod> mods = new LinkedList<>();

      // The whole consent is stored in the cn. For version "3", id 7 and accepted true the cn is
      // "vmwPhConsentConfig_v3_id7_true", and the DN is
      // "cn=vmwPhConsentConfig_v3_id7_true,cn=ConsentConfigContainer,...". The owner is not
      // stored.
      String cn = new LdapToVmodlTransformer().buildConsentConfigEntryCn(consentConfig, version);

      mods.add(new LdapMod(LdapMod.LdapModOperation.ADD, "cn", cn));
      mods.add(new LdapMod(LdapMod.LdapModOperation.ADD, "objectClass", "container"));

      conn.addObject("cn=" + cn + "," + dnConsentConfigContainer, mods);
   }

   /**
    * Deletes all consents from Lotus but does not create the parent CN=ConsentConfigContainer.
    *
    */
   private void deleteConsents(ILdapConnection conn) {
      log.debug("Cleaning consent configurations...");
      try {
         // Any Exception from the delete is caught and logged at debug level as "does not exist",
         // whatever its real cause was.
         conn.deleteObjectTree(dnConsentConfigContainer);
      } catch (Exception e) {
         log.debug("Container cn=ConsentConfigContainer, does not exist and will not be deleted. No problem. Continuing.");
      }
      log.debug("Cleaning consent configurations DONE");
   }

   /**
    * @param message {@link ILdapMessage} returned from {@link ILdapConnection#search}. It may
    * contain one root node as entry if the various {@link LdapScope}-s that are typically used
    * with this library.
    * @return the entries from {@code message} after ignoring (skip'ing)
    * first hierarchical entry.
    */
   private ILdapEntry[] filterRootEntry(ILdapMessage message) {
      ILdapEntry[] allEntries = message.getEntries();

      if (allEntries.length < 2) {
         return new ILdapEntry[0];
      }

      ILdapEntry[] result = new ILdapEntry[allEntries.length - 1];
      int resultCounter = 0;
      ILdapEntry entry = null;
      for (int i = 0; i < allEntries.length; ++i) {
         entry = allEntries[i];
         if (!dnConsentConfigContainer.equals(entry.getDN())) {
            result[resultCounter] = entry;
            resultCounter++;
         }
      }
      return result;
   }

   private void validateArguments_consentConfigNotEmpty(ConsentConfigurationData consentConfigData)
         throws IllegalArgumentException
   {
      // Only null is checked here. An empty or null consent array passes this check.
      if (consentConfigData == null) {
         throw new IllegalArgumentException(ConsentConfigurationData.class.getSimpleName()
               + " cannot be null or empty. Please provide valid consent configuration.");
      }
   }

   /**
    * Uniqueness is by consentId alone, whatever the accepted flag. For ids 1, 2, 1 the third
    * element throws, naming consentId 1.
    */
   private void validateArguments_uniqueConsentIds(ConsentConfigurationData consentConfigData)
         throws IllegalArgumentException
   {
      ConsentConfiguration[] consentConfigs = consentConfigData.getConsentConfigurations();

      Set<Integer> consentIds = new HashSet<>();

      for (ConsentConfiguration consentConfiguration : consentConfigs) {
         int cid = consentConfiguration.getConsentId();
         if (consentIds.contains(cid)) {
            throw new IllegalArgumentException(
                  "Only unique consents are accepted. " + "You have provided consentId " + cid
                        + " at least twice. Please provide valid consent configuration.");
         } else {
            consentIds.add(cid);
         }
      }
   }

   /**
    * Converts between the cn strings stored in LDAP and consent objects. The cn is the only place
    * the data lives: version, id and flag.
    */
   static class LdapToVmodlTransformer {
      private static final Logger log = LoggerFactory.getLogger(LdapToVmodlTransformer.class);
      private static final String CONSENT_CONFIG_ENTRY_PREFIX = "vmwPhConsentConfig";

      public ConsentConfigurationData transformConsentConfigurationArray(ILdapEntry[] entries) {
         List<ConsentConfigurationWithVersion> ccEntries = new LinkedList<>();
         ConsentConfigurationWithVersion ccwv = null;
         for (int i = 0; i < entries.length; ++i) {
            ILdapEntry entry = entries[i];
            try {
               // Only the first cn value is used. An entry without a cn is logged and skipped, but
               // other exceptions from parsing, such as a NumberFormatException, are not caught
               // here and propagate to the caller.
               LdapValue[] cn = entry.getAttributeValues("cn");
               String sCn = cn[0].getString();

               ccwv = parseCn(sCn);

               ccEntries.add(ccwv);

               log.debug("Entry {} = {} parsed. ceipEnabled={}, consentId={}, owner={}, ver={}",
                     i, entry.getDN(), ccwv.consentAccepted, ccwv.consentId, ccwv.owner, ccwv.version);
            } catch (NoSuchAttributeLdapException e) {
               log.error("Unexpected condition - LDAP entry does not have a CN."
                     + " Ignoring current entry and continuing as if this entry did not exist."
                     + " Entry without cn is possibly a bug and needs investigation, see exception for details.", e);
            }
         }
         // First keep only entries of the newest version, then collapse duplicates among those.
         ConsentConfigurationData res = filterNewest(ccEntries);
         res.setConsentConfigurations(filterDuplicated(res.getConsentConfigurations()));

         return res;
      }

      /**
       * The key joins consentId and owner. Because parseCn always sets owner to null, id 7 gives
       * the key "7_null". For a repeated key, true followed by false ends as false, and false
       * followed by true keeps false. The output order follows HashMap iteration order.
       */
      private ConsentConfiguration[] filterDuplicated(ConsentConfiguration[] ccData) {
         Map<String, ConsentConfiguration> uniqueCcData = new HashMap<>();
         for (ConsentConfiguration cc : ccData) {
            String key = String.format("%s_%s", cc.getConsentId(), cc.getOwner());
            if (uniqueCcData.containsKey(key) && uniqueCcData.get(key).consentAccepted && !cc.isConsentAccepted()) {

               log.debug("Overwriting the existing duplicated ccData (key: '{}') since" +
                     "consent with false value is with higher priority. New value: {}", key, cc);
               uniqueCcData.put(key, cc);
            } else if (!uniqueCcData.containsKey(key)) {
               log.debug("Adding new ccData with key={}, value={} ", key, cc);
               uniqueCcData.put(key, cc);
            }
         }
         ConsentConfiguration[] res = uniqueCcData.values().toArray(new ConsentConfiguration[0]);
         log.debug("Returning Consent Configuration Data {}", Arrays.toString(res));
         return res;
      }

      private ConsentConfigurationData filterNewest(List<ConsentConfigurationWithVersion> ccEntries) {
         ConsentConfigurationData res = null;
         if (0 < ccEntries.size()) {

            // The sort uses ConsentConfigurationWithVersion.compareTo, so the last element has the
            // highest version. Entries whose version string differs from that one are dropped.
            Collections.sort(ccEntries);
            ConsentConfigurationWithVersion newest = ccEntries.get(ccEntries.size() - 1);
            String version = newest.version;

            List<ConsentConfiguration> newestConsents = new LinkedList<>();
            for (ConsentConfigurationWithVersion c : ccEntries) {
               if (version.equals(c.version)) {
                  // Copies are made as plain ConsentConfiguration, so the version field does not
                  // leak into the returned data.
                  newestConsents.add(new ConsentConfiguration(c.consentAccepted, c.consentId, c.owner));
               } else {
                  // might happen is some of the Consent Configuration entries are leaked in a bad
                  // state
                  log.debug("Found entry with older version. Current version is {}, discarding {} ", version, c);
               }
            }

            res = new ConsentConfigurationData(
                  newestConsents.toArray(new ConsentConfiguration[newestConsents.size()]),
                  version);
            log.debug("Returning Consent Configuration {}", res);
         } else {
            // With no entries, the result is an empty array with version "0".
            res = new ConsentConfigurationData(new ConsentConfiguration[0], "0");
            log.debug("No LDAP entries for Consent Configuration found. Returning empty (unset) configuration: {}", res);
         }
         return res;
      }

      /**
       * Must stay the exact inverse of parseCn, which splits on "_" and reads the parts by
       * position.
       */
      public String buildConsentConfigEntryCn(ConsentConfiguration consentConfig, String version) {
         return CONSENT_CONFIG_ENTRY_PREFIX + "_v" + version + "_id" + consentConfig.consentId + "_"
               + consentConfig.consentAccepted;
      }

      private ConsentConfigurationWithVersion parseCn(String sCn) {
         // For "vmwPhConsentConfig_v3_id7_true" the parts are prefix, "v3", "id7" and "true",
         // giving version "3", id 7 and accepted true. The asserts run only when assertions are
         // enabled.
         String[] split = sCn.split("_");
         String prefix = split[0];
         assert CONSENT_CONFIG_ENTRY_PREFIX.equals(prefix);
         String sVersion = split[1];
         assert sVersion.startsWith("v");
         String sConsentId = split[2];
         assert sConsentId.startsWith("id");
         String sConsentAccepted = split[3];
         assert Boolean.FALSE.toString().equalsIgnoreCase(sConsentAccepted)
               || Boolean.TRUE.toString().equalsIgnoreCase(sConsentAccepted);

         boolean consentAccepted = Boolean.parseBoolean(sConsentAccepted);
         // Integer.parseInt throws NumberFormatException if the text after "id" is not an integer.
         int consentId = Integer.parseInt(sConsentId.substring(2));
         String version = sVersion.substring(1);
         // The owner is not part of the cn, so every consent read back has a null owner.
         String owner = null;

         return new ConsentConfigurationWithVersion(new ConsentConfiguration(consentAccepted, consentId, owner), version);
      }
   }

   /**
    * Pairs a consent with the version string parsed from its cn, so entries can be sorted by
    * version.
    */
   private static class ConsentConfigurationWithVersion extends ConsentConfiguration implements
         Comparable<ConsentConfigurationWithVersion> {
      String version;

      public ConsentConfigurationWithVersion(ConsentConfiguration config, String version) {
         super(config.consentAccepted, config.consentId, config.owner);
         this.version = version;
      }

      /**
       * When both versions parse as integers they compare numerically, so "10" is above "9". If
       * either fails to parse, both are compared as strings ignoring case, where "10" sorts below
       * "9".
       */
      @Override
      public int compareTo(ConsentConfigurationWithVersion o) {
         int res;
         try {
            res = Integer.compare(Integer.parseInt(this.version), Integer.parseInt(o.version));
         } catch (NumberFormatException e) {
            res = String.CASE_INSENSITIVE_ORDER.compare(this.version, o.version);
         }
         return res;
      }

      @Override
      public String toString() {
         return "ConsentConfigurationWithVersion [version=" + version + ", consentAccepted="
               + consentAccepted + ", consentId=" + consentId + ", owner=" + owner + "]";
      }
   }
}
