package com.vmware.vim.binding.phonehome.service;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.PrivilegeId;

/**
 * Gives the instance id, also to anonymous callers.
 */
public interface InstanceIdService {

   String get();

   @PrivilegeId("System.Anonymous")
   void get(Future<String> f);
}
