/*
 * Stand-in for the maker's SSO admin client library: an in-process SSO admin server, no network.
 * Its certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.ServerConfigurator;

/** A client of the SSO admin server. */
public class AdminClient {

   public ServerConfigurator getServerConfigurator() {
      return new ServerConfigurator();
   }
}
