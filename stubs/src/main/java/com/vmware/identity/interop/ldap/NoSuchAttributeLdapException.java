/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

/** The entry has no such attribute. */
public class NoSuchAttributeLdapException extends LdapException {

   public NoSuchAttributeLdapException(String message, Throwable cause) {
      super(message, cause);
   }
}
