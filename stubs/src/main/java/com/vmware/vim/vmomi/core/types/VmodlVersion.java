/*
 * Stand-in for the maker's VMOMI core library.
 */
package com.vmware.vim.vmomi.core.types;

public class VmodlVersion {

   private final String name;

   public VmodlVersion(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
