/*
 * Stand-in for the maker's VECS (certificate store) JCA provider: key store type "VKS". Its store
 * TRUSTED_ROOTS holds the stand-in SSO certificate; other stores do not exist.
 */
package com.vmware.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import standin.Settings;

/** Register with java.security.Security.addProvider(new VecsProvider()). */
public class VecsProvider extends Provider {

   public VecsProvider() {
      super("VECS", "1.0", "VECS key stores (stand-in)");
      put("KeyStore.VKS", VecsKeyStore.class.getName());
   }

   /** A read-only VECS store: its certificates by alias. */
   public static class VecsKeyStore extends KeyStoreSpi {
      private final Map<String, Certificate> certificates = new HashMap<>();
      private Date loaded;

      @Override
      public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
         // A parameter that is not a VecsLoadStoreParameter fails here with ClassCastException.
         String storeName = ((VecsLoadStoreParameter) param).getStoreName();
         if (!"TRUSTED_ROOTS".equals(storeName)) {
            throw new IOException("No VECS store " + storeName);
         }
         // Clears any earlier load and records the time that engineGetCreationDate then reports
         // for every alias, so the store ends up holding only the alias sso.
         engineLoad(null, null);
         certificates.put("sso", Settings.ssoCertificate());
      }

      @Override
      public void engineLoad(InputStream stream, char[] password) {
         certificates.clear();
         loaded = new Date();
      }

      @Override
      public Enumeration<String> engineAliases() {
         return Collections.enumeration(certificates.keySet());
      }

      @Override
      public Certificate engineGetCertificate(String alias) {
         return certificates.get(alias);
      }

      @Override
      public boolean engineContainsAlias(String alias) {
         return certificates.containsKey(alias);
      }

      @Override
      public int engineSize() {
         return certificates.size();
      }

      @Override
      public boolean engineIsCertificateEntry(String alias) {
         return certificates.containsKey(alias);
      }

      @Override
      public boolean engineIsKeyEntry(String alias) {
         return false;
      }

      /**
       * The store never has key entries, so key and chain lookups give null for every alias.
       */
      @Override
      public Key engineGetKey(String alias, char[] password) {
         return null;
      }

      @Override
      public Certificate[] engineGetCertificateChain(String alias) {
         return null;
      }

      @Override
      public Date engineGetCreationDate(String alias) {
         return certificates.containsKey(alias) ? loaded : null;
      }

      @Override
      public String engineGetCertificateAlias(Certificate cert) {
         return certificates.entrySet().stream().filter(e -> e.getValue().equals(cert)).map(Map.Entry::getKey)
               .findFirst().orElse(null);
      }

      @Override
      public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
         throw new KeyStoreException("VECS stores are read-only here");
      }

      @Override
      public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
         throw new KeyStoreException("VECS stores are read-only here");
      }

      @Override
      public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
         throw new KeyStoreException("VECS stores are read-only here");
      }

      @Override
      public void engineDeleteEntry(String alias) throws KeyStoreException {
         throw new KeyStoreException("VECS stores are read-only here");
      }

      @Override
      public void engineStore(OutputStream stream, char[] password) throws IOException {
         throw new IOException("VECS stores are read-only here");
      }
   }
}
