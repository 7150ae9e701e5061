/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

import com.unboundid.ldap.sdk.SearchScope;

public enum LdapScope {
   SCOPE_BASE(SearchScope.BASE), SCOPE_ONE_LEVEL(SearchScope.ONE), SCOPE_SUBTREE(SearchScope.SUB);

   final SearchScope searchScope;

   LdapScope(SearchScope searchScope) {
      this.searchScope = searchScope;
   }
}
