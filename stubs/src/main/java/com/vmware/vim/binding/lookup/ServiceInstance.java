/*
 * Stand-in for the maker's lookup service bindings: in-process objects that the lookup service
 * stand-in (com.vmware.vim.vmomi.client.Client) serves.
 */
package com.vmware.vim.binding.lookup;

public class ServiceInstance {

   private final ServiceContent serviceContent;

   public ServiceInstance(String serviceRegistrationMoId) {
      this.serviceContent = new ServiceContent(serviceRegistrationMoId);
   }

   public ServiceContent retrieveServiceContent() {
      return serviceContent;
   }
}
