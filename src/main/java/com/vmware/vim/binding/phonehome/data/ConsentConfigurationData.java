/*
 * Bundles the consent array with the version string it was stored under. The constructor and
 * setter keep the array as passed, so the caller and this object share it.
 */
package com.vmware.vim.binding.phonehome.data;

import java.util.Arrays;

/**
 * All consents with the version they were stored under.
 */
public class ConsentConfigurationData {

   public ConsentConfiguration[] consentConfigurations;
   public String version;

   public ConsentConfigurationData(ConsentConfiguration[] consentConfigurations, String version) {
      this.consentConfigurations = consentConfigurations;
      this.version = version;
   }

   public ConsentConfiguration[] getConsentConfigurations() {
      return consentConfigurations;
   }

   public void setConsentConfigurations(ConsentConfiguration[] consentConfigurations) {
      this.consentConfigurations = consentConfigurations;
   }

   public String getVersion() {
      return version;
   }

   @Override
   public String toString() {
      // Arrays.toString prints each element through its own toString, and prints null for a null
      // array.
      return "ConsentConfigurationData [consentConfigurations=" + Arrays.toString(consentConfigurations)
            + ", version=" + version + "]";
   }
}
