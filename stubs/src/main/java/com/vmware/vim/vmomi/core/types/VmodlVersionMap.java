/*
 * Stand-in for the maker's VMOMI core library.
 */
package com.vmware.vim.vmomi.core.types;

/** Maps a binding version marker class (package ...binding.X.version) to the version it names. */
public class VmodlVersionMap {

   private static final String BINDING_PACKAGE = "com.vmware.vim.binding.";

   public VmodlVersion getVersion(Class<?> versionClass) {
      String name = versionClass.getName();
      if (!name.startsWith(BINDING_PACKAGE) || !versionClass.getPackageName().endsWith(".version")) {
         throw new IllegalArgumentException(name + " is not a VMODL version marker class");
      }
      return new VmodlVersion(name.substring(BINDING_PACKAGE.length()));
   }

   public static class Factory {
      private static final VmodlVersionMap versionMap = new VmodlVersionMap();

      public static VmodlVersionMap getVmodlVersionMap() {
         return versionMap;
      }
   }
}
