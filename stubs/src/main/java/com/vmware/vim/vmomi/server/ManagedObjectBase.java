/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server;

/** A managed object served under its moId by a server with the given GUID. */
public class ManagedObjectBase {

   private final String moId;

   public ManagedObjectBase(String moId, String serverGuid) {
      this.moId = moId;
   }

   public String getMoId() {
      return moId;
   }
}
