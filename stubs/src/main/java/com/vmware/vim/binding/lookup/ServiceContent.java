/*
 * Stand-in for the maker's lookup service bindings: in-process objects that the lookup service
 * stand-in (com.vmware.vim.vmomi.client.Client) serves.
 */
package com.vmware.vim.binding.lookup;

public class ServiceContent {

   private final String serviceRegistration;

   public ServiceContent(String serviceRegistration) {
      this.serviceRegistration = serviceRegistration;
   }

   /** The moId of the service registration. */
   public String getServiceRegistration() {
      return serviceRegistration;
   }
}
