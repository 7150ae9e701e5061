package com.vmware.ph.ldap.impl;

import com.vmware.af.VmAfClient;
import com.vmware.identity.interop.ldap.ILdapConnection;
import com.vmware.ph.ldap.LdapConnectionProvider;

/**
 * Binds as the machine account that the local AFD client hands out. The account's DN is
 * "cn=" + its name + "," + machineAccountBaseDn.
 */
public class LdapConnectionProviderVmAfClientImpl implements LdapConnectionProvider {

   private final String scheme;
   private final String host;
   private final int port;
   private final String machineAccountBaseDn;

   public LdapConnectionProviderVmAfClientImpl(String scheme, String host, int port, String machineAccountBaseDn) {
      this.scheme = scheme;
      this.host = host;
      this.port = port;
      this.machineAccountBaseDn = machineAccountBaseDn;
   }

   @Override
   public ILdapConnection openNewConnection() {
      // The AFD client is asked on every connection, so a changed machine password is picked up.
      VmAfClient afClient = new VmAfClient("localhost");
      String machineDn = "cn=" + afClient.getMachineAccountName() + "," + machineAccountBaseDn;
      return new LdapConnectionProviderUserDnPasswordImpl(scheme, host, port, machineDn,
            afClient.getMachineAccountPassword()).openNewConnection();
   }
}
