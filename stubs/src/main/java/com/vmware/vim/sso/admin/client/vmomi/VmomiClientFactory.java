/*
 * Stand-in for the maker's SSO admin client library: an in-process SSO admin server, no network.
 * Its certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClientFactory;

public final class VmomiClientFactory {

   private VmomiClientFactory() {
   }

   public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
      return new AdminClientFactory(config);
   }
}
