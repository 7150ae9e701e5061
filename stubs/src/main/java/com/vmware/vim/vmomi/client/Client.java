/*
 * Stand-in for the maker's VMOMI client library: no network; a client is the in-process lookup
 * service stand-in at the given URI.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import standin.Settings;

/**
 * A client of the lookup service at its URI: one SSO service (com.vmware.cis, cs.identity) with an
 * admin and an STS endpoint on the URI's host, each trusting the stand-in SSO certificate.
 */
public class Client {

   private final Map<String, Object> managedObjects = new HashMap<>();

   private Client(URI uri) {
      String domain = Settings.get("sso.domain");
      String[] sslTrust;
      try {
         sslTrust = new String[] { Base64.getEncoder().encodeToString(Settings.ssoCertificate().getEncoded()) };
      } catch (CertificateEncodingException e) {
         throw new IllegalStateException(e);
      }
      Endpoint admin = new Endpoint(URI.create("https://" + uri.getHost() + "/sso-adminserver/sdk/" + domain),
            new EndpointType("vmomi", "com.vmware.cis.cs.identity.admin"), sslTrust);
      Endpoint sts = new Endpoint(URI.create("https://" + uri.getHost() + "/sts/STSService/" + domain),
            new EndpointType("wsTrust", "com.vmware.cis.cs.identity.sso"), sslTrust);
      Info sso = new Info(new ServiceType("com.vmware.cis", "cs.identity"), new Endpoint[] { admin, sts });
      managedObjects.put("ServiceInstance", new ServiceInstance("ServiceRegistration"));
      managedObjects.put("ServiceRegistration", new ServiceRegistration("default-site", new Info[] { sso }));
   }

   /** The managed object of that type and moId. */
   public <T> T createStub(Class<T> type, String moId) {
      return type.cast(managedObjects.get(moId));
   }

   public void shutdown() {
      managedObjects.clear();
   }

   public static class Factory {
      /** @throws IllegalArgumentException when the version class is not of the context's bindings */
      public static Client createClient(URI uri, Class<?> version, VmodlContext context,
            HttpClientConfiguration config) {
         if (!context.contains(version)) {
            throw new IllegalArgumentException(version.getName() + " is not in the VMODL context");
         }
         return new Client(uri);
      }
   }
}
