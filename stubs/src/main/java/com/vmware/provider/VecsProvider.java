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
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import standin.Settings;

/** Register with java.security.Security.addProvider(new VecsProvider()). */
public class VecsProvider extends Provider {

   public VecsProvider() {
      super("VECS", "1.0", "VECS key stores (stand-in)");
      put("KeyStore.VKS", VecsKeyStore.class.getName());
   }

   /** A read-only VECS store, held in an in-memory PKCS12 key store. */
   public static class VecsKeyStore extends KeyStoreSpi {
      private final KeyStore store;

      public VecsKeyStore() throws KeyStoreException {
         store = KeyStore.getInstance("PKCS12");
      }

      @Override
      public void engineLoad(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
         String storeName = ((VecsLoadStoreParameter) param).getStoreName();
         if (!"TRUSTED_ROOTS".equals(storeName)) {
            throw new IOException("No VECS store " + storeName);
         }
         engineLoad(null, null);
         try {
            store.setCertificateEntry("sso", Settings.ssoCertificate());
         } catch (KeyStoreException e) {
            throw new IOException(e);
         }
      }

      @Override
      public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
         store.load(null, null);
      }

      @Override
      public Enumeration<String> engineAliases() {
         return call(store::aliases);
      }

      @Override
      public Certificate engineGetCertificate(String alias) {
         return call(() -> store.getCertificate(alias));
      }

      @Override
      public boolean engineContainsAlias(String alias) {
         return call(() -> store.containsAlias(alias));
      }

      @Override
      public int engineSize() {
         return call(store::size);
      }

      @Override
      public boolean engineIsCertificateEntry(String alias) {
         return call(() -> store.isCertificateEntry(alias));
      }

      @Override
      public boolean engineIsKeyEntry(String alias) {
         return false;
      }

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
         return call(() -> store.getCreationDate(alias));
      }

      @Override
      public String engineGetCertificateAlias(Certificate cert) {
         return call(() -> store.getCertificateAlias(cert));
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

      private interface StoreCall<T> {
         T call() throws KeyStoreException;
      }

      private static <T> T call(StoreCall<T> storeCall) {
         try {
            return storeCall.call();
         } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
         }
      }
   }
}
