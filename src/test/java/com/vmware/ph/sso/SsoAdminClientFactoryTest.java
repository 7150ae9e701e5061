/*
 * Checks the order of trust sources for the SSO admin client and the STS signing certificates. The
 * VECS TRUSTED_ROOTS store comes first, and the caller's trust anchors are used only when that
 * store cannot be loaded at all. The test must start with no VKS provider registered. It then
 * registers the provider partway through and leaves it installed.
 */
package com.vmware.ph.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.ph.vecs.VecsTrustStoreWrapper;
import com.vmware.provider.VecsProvider;
import com.vmware.vim.sso.admin.exception.CertificateValidationException;

import java.io.UncheckedIOException;
import java.net.URI;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.Settings;

public class SsoAdminClientFactoryTest {

   @Test
   public void vecsTrustedRootsComeFirstAndTheTrustAnchorsOnlyWhenVecsCannotLoad() {
      URI adminAddress = URI.create("https://localhost/sso-adminserver/sdk/example.local");
      List<X509Certificate> ssoCertificate = Collections.singletonList(Settings.ssoCertificate());

      // no VKS provider: VECS cannot load, the given trust anchors are used, and the lookup service is not trusted
      assertThrows(RuntimeException.class, VecsTrustStoreWrapper.TRUSTED_ROOTS::getTrustedCertificates);
      // Because VECS fails to load, the admin client is built on the given certificate list, and
      // the server configurator reports exactly that one certificate.
      assertEquals(ssoCertificate, new ArrayList<>(SsoAdminClientFactory.createAdminClient(adminAddress, ssoCertificate)
            .getServerConfigurator().getTrustedCertificates()));
      // With the flag false and VECS unavailable, the STS certificates have no other source, so
      // the call fails.
      assertThrows(RuntimeException.class, new StsTrustedCertificatesFactory(false)::getStsTrustedCertificates);

      // Registering the provider makes TRUSTED_ROOTS loadable, and it then holds the single SSO
      // certificate.
      Security.addProvider(new VecsProvider());
      assertEquals(ssoCertificate, VecsTrustStoreWrapper.TRUSTED_ROOTS.getTrustedCertificates());
      // Once VECS loads, the STS trusted certificates are exactly its roots.
      assertEquals(ssoCertificate, new StsTrustedCertificatesFactory(false).getStsTrustedCertificates());

      // VECS loaded but does not trust the SSO server: no fallback to the trust anchors, no lookup service
      VecsTrustStoreWrapper.TRUSTED_ROOTS.getTrustedCertificates().clear();
      // The assertions from here on hold only if the clear above emptied the list the wrapper
      // keeps rather than a copy. Once VECS has loaded, an empty set of roots makes the admin
      // client reject the server instead of falling back to ssoCertificate.
      assertThrows(CertificateValidationException.class,
            () -> SsoAdminClientFactory.createAdminClient(adminAddress, ssoCertificate));
      // The STS path now fails with UncheckedIOException, unlike the RuntimeException it threw
      // when VECS could not load.
      assertThrows(UncheckedIOException.class, new StsTrustedCertificatesFactory(false)::getStsTrustedCertificates);
   }
}
