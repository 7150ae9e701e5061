/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

public class LdapValue {

   private final String value;

   public LdapValue(String value) {
      this.value = value;
   }

   public String getString() {
      return value;
   }
}
