/*
 * Reads and updates the CEIP consent flags kept in a directory, reaching it through an LdapStuff
 * facade built from the domain DN and an LdapConnectionProvider. updateCeipStatus reads the
 * current ConsentConfigurationData and builds a changed copy in which consent ids 1 and 2 carry
 * the requested flag. It writes that copy back only when the version string differs from the one
 * it read. getCeipStatus reads the same data and reports the flag of consent id 2, falling back to
 * false. If a read fails, readConsents makes one attempt to create the containers and then reads
 * again.
 */
package com.vmware.ph.console;

import com.vmware.identity.interop.ldap.LdapException;
import com.vmware.ph.ldap.LdapConnectionProvider;
import com.vmware.ph.sharedcfg.server.impl.ldap.LdapStuff;
import com.vmware.vim.binding.phonehome.data.ConsentConfiguration;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CeipInstallerAssistant {

   /**
    * Id 1 is written with the same flag as id 2 on every update, but getCeipStatus only reads id
    * 2.
    */
   private static final int CEIP_CONSENT_ID_OLD = 1;

   private static final int CEIP_CONSENT_ID = 2;

   private final LdapConnectionProvider provider;

   private final String domainDn;

   private final LdapStuffFactory ldapStuffFactory;

   public CeipInstallerAssistant(
      LdapConnectionProvider provider,
      String domainDn) {
      this(provider, domainDn, new LdapStuffFactory());
   }

   /**
    * Package-private so code in this package can pass another LdapStuffFactory; the public
    * constructor passes the default one.
    */
   CeipInstallerAssistant(
      LdapConnectionProvider provider,
      String domainDn,
      LdapStuffFactory ldapStuffFactory) {

      this.provider = provider;
      this.domainDn = domainDn;
      this.ldapStuffFactory = ldapStuffFactory;
   }

   public void updateCeipStatus(boolean consentAccepted) throws Exception {
      // Each call builds a new facade, so no directory state is kept between calls.
      LdapStuff ldapFacade = ldapStuffFactory.createLdapFacade(domainDn);

      ConsentConfigurationData initialData = readConsents(provider, ldapFacade);

      ConsentConfigurationData updatedData = prepareUpdatedData(initialData, consentAccepted);

      // prepareUpdatedData changes the version only when some flag changed or an id was added. For
      // example, version "4" with both ids already true and a request for true stays "4", so
      // nothing is written.
      if (!updatedData.getVersion().equals(initialData.getVersion())) {
         writeConsents(updatedData, ldapFacade, provider);
         System.out.println("ConsentData was ( " + initialData + " ) and is successfully updated to ( " + updatedData + " ). The program exits successfully.");
      } else {
         System.out.println(
            "There is already CeipConsent with consentAccepted = " + consentAccepted + ": " + initialData + ". As a result the consentAccepted "
               + "state of the CeipConsent will not be updated. No Lotus write operation will be executed, the program exits successfully.");
      }
   }

   public boolean getCeipStatus() throws Exception {
      LdapStuff ldapFacade = ldapStuffFactory.createLdapFacade(domainDn);

      ConsentConfigurationData currentData = readConsents(provider, ldapFacade);
      boolean currentCeipStatus = false;

      // Missing or empty data reports false rather than failing.
      if (currentData == null || currentData.consentConfigurations == null || currentData.consentConfigurations.length == 0) {
         return currentCeipStatus;
      }

      // The first entry with id 2 decides the result; any later duplicates and the id 1 entry are
      // ignored.
      for (ConsentConfiguration config : currentData.consentConfigurations) {
         if (config.consentId == CEIP_CONSENT_ID) {
            currentCeipStatus = config.consentAccepted;
            break;
         }
      }

      return currentCeipStatus;
   }

   private ConsentConfigurationData readConsents(LdapConnectionProvider provider, LdapStuff ldapFacade) throws Exception {
      ConsentConfigurationData initialData = null;
      try {
         // Any exception from this first read is treated as a sign that the containers may not
         // exist yet.
         initialData = ldapFacade.readConsentConfigrationData(provider);
      } catch (Exception e) {
         String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
         String exceptionMessage = ExceptionUtils.getMessage(e);
         System.err.println(
            "WARN: There was an error while reading ConsentConfigurationData from Lotus.\n Usually this happens in fresh Lotus installation when "
               + "PhoneHome containers are not created.\n The program will try to create the PhoneHome containers and execute the read operation again.\n If this"
               + " is not the typical use-case error, see the exception messages below for more details:\n "
               + "ExceptionMessage: " + exceptionMessage + " \n RootCauseMessage: " + rootCauseMessage);

         try {
            // Only an LdapException from creating the containers or from the second read is logged
            // and rethrown; any other exception from this retry propagates without the message.
            ldapFacade.getCallableThatCreatesContainers(provider).call();
            initialData = ldapFacade.readConsentConfigrationData(provider);
         } catch (LdapException ldapEx) {
            String rootMessage = ExceptionUtils.getRootCauseMessage(ldapEx);
            String exMessage = ExceptionUtils.getMessage(ldapEx);
            System.err.println(
               "Creating consent configuration containers failed for an unknown reason.\n Most likely the Consent Configuration service will not be able "
                  + "to work correctly.\n For further details please see the underlying exception messages printed below: \n ExceptionMessage: " + exMessage + " \n "
                  + "RootCauseMessage: " + rootMessage);

            throw ldapEx;
         }
      }
      return initialData;
   }

   private ConsentConfigurationData prepareUpdatedData(ConsentConfigurationData initial, boolean consentAccepted) {
      ConsentConfiguration[] consentConfigurations = initial.consentConfigurations;

      // Serves as a holder whose array the helper methods replace with copies, some of them grown
      // by one element.
      AtomicReference<ConsentConfiguration[]> ccRef = new AtomicReference<>(consentConfigurations);

      boolean consentConfigChanged = changeCeipConsentAccepted(ccRef, Boolean.valueOf(consentAccepted));

      // The stored version must parse as an int, otherwise a NumberFormatException is thrown.
      int version = Integer.parseInt(initial.getVersion());

      // When the consent data changed (a value flipped or a consent was added),
      // the version is increased by 2 following the Lamport timestamps algorithm;
      // an unchanged version means nothing is written.
      if (consentConfigChanged) {
         version = increaseVersionBasedOnLamportAlgorithm(version);
      }

      // The array taken from ccRef is a copy, or a newly built array, so the objects in the
      // initial data keep their values and the message in updateCeipStatus can show the old state.
      return new ConsentConfigurationData(ccRef.get(), Integer.toString(version));
   }

   private boolean changeCeipConsentAccepted(AtomicReference<ConsentConfiguration[]> ccRef, Boolean consentAccepted) {
      boolean consentChanged = false;
      ConsentConfiguration[] cc = ccRef.get();

      // With no array at all, both ids are created with the requested flag, and true is returned
      // so the version is raised.
      if (cc == null) {
         cc = new ConsentConfiguration[] { new ConsentConfiguration(consentAccepted, CEIP_CONSENT_ID_OLD, null),
            new ConsentConfiguration(consentAccepted, CEIP_CONSENT_ID, null) };
         ccRef.set(cc);
         return true;
      }

      // The non-short-circuit |= makes sure id 2 is still processed after id 1 has changed.
      consentChanged |= changeCeipConsentAccepted(CEIP_CONSENT_ID_OLD, ccRef, consentAccepted);
      consentChanged |= changeCeipConsentAccepted(CEIP_CONSENT_ID, ccRef, consentAccepted);

      return consentChanged;
   }

   private boolean changeCeipConsentAccepted(int ceipConsentId, AtomicReference<ConsentConfiguration[]> ccRef, Boolean consentAccepted) {
      ConsentConfiguration[] cc = ccRef.get();
      boolean consentChanged = false;
      boolean ceipConsentIdExists = false;
      // The entries are copied before any setter runs, so the objects of the data that was read
      // are never modified.
      cc = deepCopy(cc);

      for (int i = 0; i < cc.length; i++) {
         // Every entry carrying the id is updated, so duplicates stay consistent.
         if (cc[i].getConsentId() == ceipConsentId) {
            ceipConsentIdExists = true;
            if (cc[i].consentAccepted != consentAccepted) {
               cc[i].setConsentAccepted(consentAccepted);
               consentChanged = true;
            }
         }
      }

      // A missing id is appended. For example, from [id 2 false] with a request for true, the
      // first pass appends id 1 true, the second pass flips id 2 to true, and version 6 becomes 8.
      if (!ceipConsentIdExists) {
         cc = Arrays.copyOf(cc, (cc.length + 1));
         cc[cc.length - 1] = new ConsentConfiguration(consentAccepted, ceipConsentId, null);
         consentChanged = true;
      }

      ccRef.set(cc);
      return consentChanged;
   }

   private ConsentConfiguration[] deepCopy(ConsentConfiguration[] cc) {
      ConsentConfiguration[] result = new ConsentConfiguration[cc.length];
      for (int i = 0; i < cc.length; i++) {
         // Copies the accepted flag, the id and the owner, so each new element matches its source.
         result[i] = new ConsentConfiguration(cc[i].isConsentAccepted(), cc[i].getConsentId(), cc[i].getOwner());
      }
      return result;
   }

   private void writeConsents(ConsentConfigurationData consentConfigData, LdapStuff ldapFacade, LdapConnectionProvider provider) {
      ldapFacade.writeConsentConfigurationData(provider, consentConfigData);
   }

   private int increaseVersionBasedOnLamportAlgorithm(int version) {
      // For example, 5 becomes 7. An unchanged version is how updateCeipStatus decides to skip the
      // write.
      return version + 2;
   }

   /**
    * Kept as a separate class so the facade construction can be replaced through the
    * package-private constructor.
    */
   static class LdapStuffFactory {
      public LdapStuff createLdapFacade(String domainDn) {
         return new LdapStuff(domainDn);
      }
   }
}
