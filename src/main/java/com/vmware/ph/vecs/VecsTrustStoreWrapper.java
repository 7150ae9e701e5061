/*
 * Loads the X.509 certificates held in a named system-wide keystore and caches them per enum
 * constant. The first call to getTrustedCertificates takes a lock, loads the store with the "VKS"
 * keystore type and collects its certificates. The load parameter is built by reflection, so only
 * a class name is needed at compile time. A failed load throws a RuntimeException and leaves the
 * cache null, so a later call tries again.
 */
package com.vmware.ph.vecs;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VecsTrustStoreWrapper {

   TRUSTED_ROOTS("TRUSTED_ROOTS");

   private static final Logger log = LoggerFactory.getLogger(VecsTrustStoreWrapper.class);

   private static final String VECS_LOAD_PARAMETER_CLASSNAME = "com.vmware.provider.VecsLoadStoreParameter";

   private final String keyStoreName;
   /**
    * Stays null until a keystore load succeeds; after that it is never reset.
    */
   private List<X509Certificate> trustedCertificates = null;

   private VecsTrustStoreWrapper(String keyStoreName) {
      this.keyStoreName = keyStoreName;
   }

   public List<X509Certificate> getTrustedCertificates() {
      initializeOnce();
      return trustedCertificates;
   }

   private synchronized void initializeOnce() {
      // Being synchronized, concurrent first callers see one load; later callers find the list
      // already set.
      if ( trustedCertificates == null) {
         doInitializeConfiguration();
      }
   }

   private void doInitializeConfiguration() {
      final KeyStore keyStore;
      try {
         keyStore = loadSystemWideKeyStore(keyStoreName);
      } catch (KeyStoreException e) {
         throw new RuntimeException("Error while reading keyStore from VECS", e);
      }

      // Assigned only after the load has succeeded, so an exception above leaves the cache empty
      // for a retry.
      trustedCertificates = getTrustedCertificates(keyStore);
   }

   private List<X509Certificate> getTrustedCertificates(final KeyStore keyStore) {
      final List<X509Certificate> trustedCertificates = new LinkedList<X509Certificate>();

      try {
         final Enumeration<String> aliases = keyStore.aliases();
         while ( aliases.hasMoreElements() ) {
            final String alias = aliases.nextElement();
            final Certificate cert = keyStore.getCertificate(alias);

            // Entries that are not X.509 certificates, and aliases with no certificate, are
            // skipped.
            if (cert instanceof X509Certificate) {
               trustedCertificates.add( (X509Certificate)cert);
            }
         }
      } catch (KeyStoreException e) {
         // Certificates gathered before the failure are still returned and then cached as the
         // final result.
         log.error("Unexpected exception when trying to load the certificated from the keystore.", e);
      }

      return trustedCertificates;
   }


   private static KeyStore loadSystemWideKeyStore(String storeName) throws KeyStoreException {
      try {
         final KeyStore keyStore = KeyStore.getInstance("VKS");
         // The parameter class must have a public constructor taking the store name, for example
         // "TRUSTED_ROOTS".
         final KeyStore.LoadStoreParameter loadParam = (KeyStore.LoadStoreParameter) Class.forName(VECS_LOAD_PARAMETER_CLASSNAME).getConstructor(String.class).newInstance(storeName);
         keyStore.load(loadParam);
         return keyStore;
      } catch (final KeyStoreException ex) {
         throw ex;
      } catch (final ClassNotFoundException ex) {
         // The KeyStoreException is wrapped in a RuntimeException by doInitializeConfiguration, so
         // callers of getTrustedCertificates see a RuntimeException for every load failure.
         throw new KeyStoreException(String.format("VECS LoadStoreParameter type %s not available on java.ext classpath.", VECS_LOAD_PARAMETER_CLASSNAME), ex);
      } catch (final Exception e) {
         throw new RuntimeException("Failed to load system-wide VECS key store: " + e.getMessage(), e);
      }
   }

}
