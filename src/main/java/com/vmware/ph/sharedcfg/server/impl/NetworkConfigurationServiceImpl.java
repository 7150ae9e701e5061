/*
 * Holds proxy settings in memory, starting from one built-in entry, and serves them to
 * asynchronous get and set calls. A set replaces the whole array, and later gets return that
 * array; the synchronous variants throw IllegalStateException.
 */
package com.vmware.ph.sharedcfg.server.impl;

import com.vmware.vim.binding.phonehome.data.ProxySettings;
import com.vmware.vim.binding.phonehome.service.NetworkConfigurationService;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConfigurationServiceImpl extends ManagedObjectBase implements NetworkConfigurationService {

   private static final Logger log =
         LoggerFactory.getLogger(NetworkConfigurationServiceImpl.class);

   private ProxySettings[] proxySettings = new ProxySettings[] {
         new ProxySettings("hard-coded-proxy-settings", -1, null, null)
   };

   public NetworkConfigurationServiceImpl(String moId, String guid) {
      super(moId, guid);
   }

   @Override
   public void get(Future<ProxySettings[]> f) {
      log.debug("get ProxySettings[] = " + proxySettings);
      f.set(proxySettings);
   }

   @Override
   public ProxySettings[] get() {
      throw new IllegalStateException();
   }

   @Override
   public void set(ProxySettings[] proxySettings) {
      throw new IllegalStateException();
   }

   @Override
   public void set(ProxySettings[] proxySettings, Future<Void> f) {
      // The passed array is stored as given, not copied, so a null argument makes later gets
      // return null.
      this.proxySettings = proxySettings;
      // Completes the Void future with no value to report success.
      f.set(null);
   }

}
