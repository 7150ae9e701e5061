/*
 * Stand-in for the maker's AFD client: the lookup service location and the machine account come
 * from the stand-in settings file (standin.properties) instead of the local AFD service.
 */
package com.vmware.af;

import standin.Settings;

public class VmAfClient {

   /** Only the AFD service of this machine is stood in for, whatever the host. */
   public VmAfClient(String host) {
   }

   public String getLSLocation() {
      return Settings.get("afd.lsLocation");
   }

   public String getMachineAccountName() {
      return Settings.get("afd.machineAccount.name");
   }

   public String getMachineAccountPassword() {
      return Settings.get("afd.machineAccount.password");
   }
}
