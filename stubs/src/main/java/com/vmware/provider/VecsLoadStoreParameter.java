/*
 * Stand-in for the maker's VECS (certificate store) JCA provider: key store type "VKS". Its store
 * TRUSTED_ROOTS holds the stand-in SSO certificate; other stores do not exist.
 */
package com.vmware.provider;

import java.security.KeyStore;

/** Names the VECS store to load. */
public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {

   private final String storeName;

   public VecsLoadStoreParameter(String storeName) {
      this.storeName = storeName;
   }

   public String getStoreName() {
      return storeName;
   }

   @Override
   public KeyStore.ProtectionParameter getProtectionParameter() {
      return null;
   }
}
