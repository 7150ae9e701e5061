package com.vmware.ph.sso;

/**
 * A sign-in service (SSO, lookup service) could not be reached or answered unexpectedly.
 */
public class ServiceUnavailableException extends RuntimeException {

   public ServiceUnavailableException(String message, Throwable cause) {
      super(message, cause);
   }
}
