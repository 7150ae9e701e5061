/*
 * Looks up the VMODL version registered for a class in the shared version map obtained from the
 * factory.
 */
package com.vmware.ph.sharedcfg.server.impl;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

public class VersionFinder {

   public VmodlVersion findVersion(Class<?> clazz) {
      return VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(clazz);
   }
}
