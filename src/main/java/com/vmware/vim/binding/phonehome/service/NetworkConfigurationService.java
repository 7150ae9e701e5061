/*
 * Declares reading and storing the proxy list, each as a plain call and a Future-based call. Only
 * the Future-based set carries the administrator privilege.
 */
package com.vmware.vim.binding.phonehome.service;

import com.vmware.vim.binding.phonehome.data.ProxySettings;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.PrivilegeId;

/**
 * Reads and stores the proxy settings.
 */
public interface NetworkConfigurationService {

   ProxySettings[] get();

   void get(Future<ProxySettings[]> f);

   void set(ProxySettings[] proxySettings);

   @PrivilegeId("SSO.Administrator")
   void set(ProxySettings[] proxySettings, Future<Void> f);
}
