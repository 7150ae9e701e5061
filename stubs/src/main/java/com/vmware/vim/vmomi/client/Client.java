/*
 * Stand-in for the maker's VMOMI client library: no network; a client is the in-process lookup
 * service stand-in at the given URI, whose certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.UncheckedIOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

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

   /** @throws UncheckedIOException when neither the trust store nor the thumbprint verifier trusts the certificate */
   private static void checkServerCertificate(URI uri, HttpClientConfiguration.HttpConfiguration http) {
      X509Certificate certificate = Settings.ssoCertificate();
      try {
         if (http.getTrustStore() != null && http.getTrustStore().getCertificateAlias(certificate) != null) {
            return;
         }
         String thumbprint = HexFormat.ofDelimiter(":").withUpperCase()
               .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
         if (http.getThumbprintVerifier() != null
               && http.getThumbprintVerifier().verify(thumbprint) == ThumbprintVerifier.Result.MATCH) {
            return;
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
      throw new UncheckedIOException(
            new SSLHandshakeException("The lookup service's certificate at " + uri + " is not trusted"));
   }

   public static class Factory {
      /**
       * @throws IllegalArgumentException when the version class is not of the context's bindings
       * @throws UncheckedIOException when the configuration does not trust the lookup service's certificate
       */
      public static Client createClient(URI uri, Class<?> version, VmodlContext context,
            HttpClientConfiguration config) {
         if (!context.contains(version)) {
            throw new IllegalArgumentException(version.getName() + " is not in the VMODL context");
         }
         checkServerCertificate(uri, config.getHttpConfiguration());
         return new Client(uri);
      }
   }
}
