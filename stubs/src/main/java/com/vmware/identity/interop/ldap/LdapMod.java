/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

/** One attribute value of an entry to add. */
public class LdapMod {

   public enum LdapModOperation {
      ADD
   }

   final String attribute;
   final String value;

   /** Only ADD is served: entries are created whole. */
   public LdapMod(LdapModOperation operation, String attribute, String value) {
      this.attribute = attribute;
      this.value = value;
   }
}
