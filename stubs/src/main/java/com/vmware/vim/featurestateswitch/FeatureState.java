/*
 * Stand-in for the maker's feature state switches: each switch is a system property of its name,
 * off when unset.
 */
package com.vmware.vim.featurestateswitch;

public final class FeatureState {

   private FeatureState() {
   }

   /** On with -DVC_FIPS_SIDECAR=true. */
   public static boolean getVC_FIPS_SIDECAR() {
      return Boolean.getBoolean("VC_FIPS_SIDECAR");
   }
}
