package com.vmware.ph.ldap;

import com.vmware.identity.interop.ldap.ILdapConnection;

/**
 * Opens a new, bound connection to the directory. The caller closes it.
 */
public interface LdapConnectionProvider {

   ILdapConnection openNewConnection();
}
