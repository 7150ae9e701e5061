package com.vmware.vim.binding.phonehome.version;

/**
 * Marker of the phonehome bindings' VMODL version; its name is the version's.
 */
public final class version1 {

   private version1() {
   }
}
