/*
 * Holds one consent record as public fields with accessors. The accepted flag is the only field
 * with a setter; id and owner change only through the public fields.
 */
package com.vmware.vim.binding.phonehome.data;

/**
 * One consent: whether it is accepted, its id and its owner.
 */
public class ConsentConfiguration {

   public boolean consentAccepted;
   public int consentId;
   public String owner;

   public ConsentConfiguration(boolean consentAccepted, int consentId, String owner) {
      this.consentAccepted = consentAccepted;
      this.consentId = consentId;
      this.owner = owner;
   }

   public boolean isConsentAccepted() {
      return consentAccepted;
   }

   public void setConsentAccepted(boolean consentAccepted) {
      this.consentAccepted = consentAccepted;
   }

   public int getConsentId() {
      return consentId;
   }

   public String getOwner() {
      return owner;
   }

   @Override
   public String toString() {
      // Prints all three fields, and a null owner appears as the text null.
      return "ConsentConfiguration [consentAccepted=" + consentAccepted + ", consentId=" + consentId
            + ", owner=" + owner + "]";
   }
}
