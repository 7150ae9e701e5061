/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

public interface ILdapEntry {

   String getDN();

   /** @throws NoSuchAttributeLdapException when the entry has no such attribute */
   LdapValue[] getAttributeValues(String attribute);
}
