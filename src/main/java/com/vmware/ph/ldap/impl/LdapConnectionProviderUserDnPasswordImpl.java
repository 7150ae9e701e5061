/*
 * Opens directory connections bound with a fixed DN and password. The constructor builds the LDAP
 * URI once from scheme, host and port. Each openNewConnection call then gets a fresh connection
 * for that URI from the factory and binds it.
 */
package com.vmware.ph.ldap.impl;

import com.vmware.identity.interop.ldap.ILdapConnection;
import com.vmware.identity.interop.ldap.LdapConnectionFactory;
import com.vmware.identity.interop.ldap.LdapException;
import com.vmware.ph.ldap.LdapConnectionProvider;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Binds with a user DN and password, e.g. those of the development mode.
 */
public class LdapConnectionProviderUserDnPasswordImpl implements LdapConnectionProvider {

   private final URI uri;
   private final String userDn;
   private final String password;

   public LdapConnectionProviderUserDnPasswordImpl(String scheme, String host, int port, String userDn, String password) {
      try {
         this.uri = new URI(scheme, null, host, port, null, null, null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid LDAP address " + scheme + "://" + host + ":" + port, e);
      }
      this.userDn = userDn;
      this.password = password;
   }

   @Override
   public ILdapConnection openNewConnection() {
      ILdapConnection conn = LdapConnectionFactory.getLdapConnection(uri);
      try {
         conn.bindConnection(userDn, password);
         return conn;
      } catch (LdapException e) {
         // If the bind fails, the connection is closed before the exception is rethrown, so no
         // unbound connection is left open for a caller that never received it.
         conn.close();
         throw e;
      }
   }
}
