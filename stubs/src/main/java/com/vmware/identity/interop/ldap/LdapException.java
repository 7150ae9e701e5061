/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

/** An LDAP failure; unchecked. */
public class LdapException extends RuntimeException {

   public LdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
