package com.vmware.ph.ls;

/**
 * The lookup service (service registry) failed or lacks a required service or endpoint.
 */
public class ServiceRegistryException extends RuntimeException {

   public ServiceRegistryException(String message) {
      super(message);
   }

   public ServiceRegistryException(String message, Throwable cause) {
      super(message, cause);
   }
}
