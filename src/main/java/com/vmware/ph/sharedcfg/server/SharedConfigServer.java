/*
 * Builds the shared config server. start asks Main for a directory connection provider and domain
 * DN and passes them to createServer. createServer wires a VMOMI server with a version lookup, a
 * request validator and a MOB login, then registers the consent, instance id and network
 * configuration services. All three services share one random GUID made per server. Only the
 * consent service receives the provider and an LdapStuff for the domain DN.
 */
package com.vmware.ph.sharedcfg.server;

import com.vmware.ph.console.Main;
import com.vmware.ph.ldap.LdapConnectionProvider;
import com.vmware.ph.sharedcfg.server.auth.AuthValidator;
import com.vmware.ph.sharedcfg.server.auth.MobAuthenticatorSso;
import com.vmware.ph.sharedcfg.server.impl.ConsentConfigurationServiceImpl;
import com.vmware.ph.sharedcfg.server.impl.InstanceIdServiceImpl;
import com.vmware.ph.sharedcfg.server.impl.NetworkConfigurationServiceImpl;
import com.vmware.ph.sharedcfg.server.impl.VersionFinder;
import com.vmware.ph.sharedcfg.server.impl.ldap.LdapStuff;
import com.vmware.ph.sso.StsTrustedCertificatesFactory;
import com.vmware.vim.binding.phonehome.service.ConsentConfigurationService;
import com.vmware.vim.binding.phonehome.service.InstanceIdService;
import com.vmware.vim.binding.phonehome.service.NetworkConfigurationService;
import com.vmware.vim.binding.phonehome.version.version1;
import com.vmware.vim.vmomi.server.VmomiServer;

import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Starts the shared config server: the three services on the directory of ph.properties (bound as
 * the machine account), the request check and the MOB login, handed to the VMOMI server.
 */
public class SharedConfigServer {

   private SharedConfigServer() {
   }

   public static VmomiServer start() throws URISyntaxException {
      return new Main().withDirectory(false, SharedConfigServer::createServer);
   }

   private static VmomiServer createServer(LdapConnectionProvider provider, String domainDn) {
      // A new GUID is made on each build, so it differs from one start to the next.
      String serverGuid = UUID.randomUUID().toString();
      // The version is taken from the version1 marker class. The validator checks calls against
      // STS certificates for the domain DN.
      VmomiServer server = new VmomiServer(new VersionFinder().findVersion(version1.class),
            new AuthValidator(new StsTrustedCertificatesFactory(Boolean.TRUE), domainDn),
            new MobAuthenticatorSso(Boolean.TRUE));
      // Each managed object is registered under the simple name of its binding interface, for
      // example ConsentConfigurationService. Clients pass that name to invoke to reach it.
      server.addManagedObject(new ConsentConfigurationServiceImpl(ConsentConfigurationService.class.getSimpleName(),
            serverGuid, provider, new LdapStuff(domainDn)));
      server.addManagedObject(new InstanceIdServiceImpl(InstanceIdService.class.getSimpleName(), serverGuid));
      server.addManagedObject(new NetworkConfigurationServiceImpl(NetworkConfigurationService.class.getSimpleName(),
            serverGuid));
      return server;
   }
}
