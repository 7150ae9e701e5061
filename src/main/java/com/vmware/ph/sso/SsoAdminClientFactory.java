package com.vmware.ph.sso;

import com.vmware.ph.vecs.VecsTrustStoreWrapper;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.CertificateValidationException;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create sso AdminClient from AdminAddress and trustAnchors
 */
public final class SsoAdminClientFactory {

    private static final Logger log = LoggerFactory.getLogger(SsoAdminClientFactory.class);

    /**
     * Creates a new vmomi sso AdminClient. The AdminClientFactory
     * used for the creation of the AdminClient first uses the VECS trusted roots
     * to validate the server certificate used by vmware-stsd and, if that fails,
     * falls back to the provided trust anchors.
     *
     * @param adminAddress
     *            The address used to connect to the sso admin server
     * @param trustAnchors
     *            A collection of certificates, that would be used to validate the
     *            server certificate provided by vmware-stsd. This can be a collection
     *            of certificates that themselves would be provided as trusted store
     *            for the server certificate.
     * @return A new vmomi sso AdminClient.
     */
    public static AdminClient createAdminClient(
       URI adminAddress, List<X509Certificate> trustAnchors) {

        // VECS trusted roots are tried first. A CertificateValidationException is rethrown with no
        // fallback, and that catch must stay before the RuntimeException catch. Any other runtime
        // failure, including VECS failing to load, leads to one retry with the given trust
        // anchors.
        try {
            log.debug("Trying to create SSO AdminClient using the Vecs...");
            return tryCreateAdminClient(adminAddress, VecsTrustStoreWrapper.TRUSTED_ROOTS.getTrustedCertificates());
        } catch (CertificateValidationException cve) {
            throw cve;
        } catch (RuntimeException e) {
            log.debug( "Failed creating SSO AdminClient using Vecs... Trying to create SSO AdminClient using the provided credentials (possibly the credentials from sslTrust in lookup service)...", e);
            // Exceptions from this second attempt reach the caller. trustAnchors must not be null
            // here.
            return tryCreateAdminClient(adminAddress, trustAnchors);
        }
    }

    private static AdminClient tryCreateAdminClient(URI adminAddress, List<X509Certificate> trustAnchors) {
      // An empty trustAnchors list gives an empty keystore rather than an error.
      KeyStore ssoKs = ToKeyStore.fromCertificates(trustAnchors.toArray(new X509Certificate[0]));
      VmomiClientConfiguration config = new VmomiClientConfiguration.Builder(adminAddress)
          .setSslConfiguration(new VmomiClientConfiguration.SslConfiguration(
             new NullThumbprintVerifier(), ssoKs, null))
          .createConfig();

      log.debug("Creating factory for Admin client with endpoint : {}", config.getServerUri().toString());

      // A new factory and client are built on every call, and nothing is reused between attempts.
      AdminClientFactory factory = VmomiClientFactory.createAdminClientFactory(config);
      return factory.createAdminClient();
    }

   /**
    * Provides convenience method(s) for creating a {@link KeyStore} out of
    * various types of certificates.
    */
   public static final class ToKeyStore {
       //
       // Messages (Built-in; NOT Translatable)
       //
       private static final String MSG_IMPOSSIBLE_FMT = "The \"impossible\" happened: %s";

       /**
        * Formatted once, when the class loads.
        */
       private static final String MSG_CREATE_EMTPY_JKS_FAILED = String.format(
               MSG_IMPOSSIBLE_FMT, "failed to create in-memory keystore.");

       /**
        * Cached class logger.
        */
       private static final Logger log = LoggerFactory.getLogger(ToKeyStore.class);

       /**
        * @param certificates
        *           NOT {@code null}.
        * @return a new {@link KeyStore} containing the provided certificates as
        *         "trusted certificate" entries.
        *
        * @throws IllegalStateException
        *            if, somehow, we fail to create a new (empty) instance of
        *            {@link KeyStore#getDefaultType()}.
        */
       public static KeyStore fromCertificateList(List<X509Certificate> certificates) {
           try {
               final String keyStoreType = KeyStore.getDefaultType();
               log.debug(String.format("Using default KeyStore type: %s", keyStoreType));

               final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
               // load(null, null) initialises an empty in-memory store. setCertificateEntry throws
               // KeyStoreException on a store that was never loaded.
               keyStore.load(null, null);

               int i = 0;
               for (final X509Certificate cert : certificates) {
                   // The running index keeps aliases distinct for certificates that share a
                   // subject, for example "CN=ca0" and "CN=ca1". Without it the second entry would
                   // overwrite the first.
                   keyStore.setCertificateEntry(cert.getSubjectX500Principal().getName() + (i++), cert);
               }
               return keyStore;
           } catch (final KeyStoreException e) {
               log.error(String.format(MSG_IMPOSSIBLE_FMT, "failed to create Java KeyStore instance."), e);
               throw new IllegalStateException(e);
           } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
               log.error(MSG_CREATE_EMTPY_JKS_FAILED, e);
               throw new IllegalStateException(e);
           }
       }

       /**
        * @param certificates
        *           zero or more certificates; NOT {@code null}.
        * @return Value of {@link #fromCertificateList(List)} invoked on
        *         certificates converted to a list.
        */
       static KeyStore fromCertificates(X509Certificate... certificates) {
           // A null array fails in Arrays.asList, while an empty one gives an empty keystore.
           return fromCertificateList(Arrays.asList(certificates));
       }
   }
}
