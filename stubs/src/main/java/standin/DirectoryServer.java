/*
 * Stand-in for the machine's directory service: an in-memory UnboundID directory server with
 * schema checking off, on the host and port of ph.properties, seeded with the domain entry,
 * cn=Services under it, the development user and the machine account with their passwords.
 * Not part of the maker's libraries.
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

public final class DirectoryServer {

   private DirectoryServer() {
   }

   /** Starts the directory of ph.properties and keeps running until stopped. */
   public static void main(String[] args) throws Exception {
      Properties props = new Properties();
      try (InputStream in = DirectoryServer.class.getResourceAsStream("/ph.properties")) {
         props.load(in);
      }
      InMemoryDirectoryServer server = start(props);
      System.out.println("Directory stand-in listening on " + props.getProperty("vmdir.ph.host") + ":"
            + server.getListenPort() + ", domain " + props.getProperty("vmdir.ph.domainDn"));
      Thread.currentThread().join();
   }

   /**
    * Starts a seeded directory on vmdir.ph.host and vmdir.ph.port of props (port 0: a free one,
    * see getListenPort()).
    */
   public static InMemoryDirectoryServer start(Properties props) throws LDAPException, IOException {
      String domainDn = props.getProperty("vmdir.ph.domainDn");
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(domainDn);
      config.setSchema(null);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName(props.getProperty("vmdir.ph.host")),
            Integer.parseInt(props.getProperty("vmdir.ph.port")), null));
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      add(server, "cn=Services," + domainDn);
      add(server, props.getProperty("vmdir.ph.userName"), "userPassword", props.getProperty("vmdir.ph.password"));
      String machineBaseDn = props.getProperty("vmdir.ph.machineAccount.baseDn").replace("${vmdir.ph.domainDn}", domainDn);
      add(server, "cn=" + Settings.get("afd.machineAccount.name") + "," + machineBaseDn,
            "userPassword", Settings.get("afd.machineAccount.password"));
      server.startListening();
      return server;
   }

   /** Adds the entry, and first its missing parents, with the given attribute name and value pairs. */
   private static void add(InMemoryDirectoryServer server, String dn, String... attributes) throws LDAPException {
      DN parsed = new DN(dn);
      if (!server.getBaseDNs().contains(parsed) && server.getEntry(parsed.getParentString()) == null) {
         add(server, parsed.getParentString());
      }
      Entry entry = new Entry(parsed, new com.unboundid.ldap.sdk.Attribute("objectClass", "top"));
      for (int i = 0; i < attributes.length; i += 2) {
         entry.addAttribute(attributes[i], attributes[i + 1]);
      }
      server.add(entry);
   }
}
