/*
 * Stand-in for the maker's VMOMI core library.
 */
package com.vmware.vim.vmomi.core.types;

/** The type of a managed object: its binding interface. */
public class ManagedObjectType {

   private final Class<?> typeClass;

   public ManagedObjectType(Class<?> typeClass) {
      this.typeClass = typeClass;
   }

   public Class<?> getTypeClass() {
      return typeClass;
   }
}
