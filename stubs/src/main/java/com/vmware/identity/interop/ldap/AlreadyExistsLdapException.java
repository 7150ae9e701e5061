/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

/** The entry to add exists already. */
public class AlreadyExistsLdapException extends LdapException {

   public AlreadyExistsLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
