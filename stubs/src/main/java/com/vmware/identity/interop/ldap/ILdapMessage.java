/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

/** The result of a search. */
public interface ILdapMessage extends AutoCloseable {

   ILdapEntry[] getEntries();

   @Override
   void close();
}
