/*
 * Stand-in for the maker's lookup service bindings: in-process objects that the lookup service
 * stand-in (com.vmware.vim.vmomi.client.Client) serves.
 */
package com.vmware.vim.binding.lookup.version;

/** Marker of the lookup service bindings' VMODL version. */
public final class version2 {

   private version2() {
   }
}
