/*
 * Stand-in for the maker's VMOMI core library.
 */
package com.vmware.vim.vmomi.core.types;

/** A method of a managed object type, with the privilege it requires (null for none). */
public class ManagedMethod {

   private final String name;
   private final String privilegeId;
   private final ManagedObjectType managedObjectType;

   public ManagedMethod(String name, String privilegeId, ManagedObjectType managedObjectType) {
      this.name = name;
      this.privilegeId = privilegeId;
      this.managedObjectType = managedObjectType;
   }

   public String getName() {
      return name;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }

   public ManagedObjectType getManagedObjectType() {
      return managedObjectType;
   }
}
