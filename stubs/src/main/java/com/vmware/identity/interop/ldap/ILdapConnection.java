/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

import java.util.List;

public interface ILdapConnection extends AutoCloseable {

   /** Simple bind; a wrong DN or password throws {@link LdapException}. */
   void bindConnection(String dn, String password);

   /** A null filter matches every entry; no attribute names mean all of them. */
   ILdapMessage search(String base, LdapScope scope, String filter, String[] attributes, boolean attributesOnly);

   void addObject(String dn, LdapMod[] mods);

   void addObject(String dn, List<LdapMod> mods);

   /** Removes the entry and its whole subtree. */
   void deleteObjectTree(String dn);

   @Override
   void close();
}
