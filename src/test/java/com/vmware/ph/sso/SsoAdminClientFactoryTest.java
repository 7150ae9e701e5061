package com.vmware.ph.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.ph.ls.LookupServiceSearch;
import com.vmware.ph.vecs.VecsTrustStoreWrapper;
import com.vmware.provider.VecsProvider;
import com.vmware.vim.sso.admin.exception.CertificateValidationException;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Test;

public class SsoAdminClientFactoryTest {

   @Test
   public void vecsTrustedRootsComeFirstAndTheTrustAnchorsOnlyWhenVecsCannotLoad() {
      LookupServiceSearch.SimpleEndpoint admin =
            new LookupServiceSearch(new LookupServiceUrlProvider(false).getLookupServiceUrl()).findSsoAdminEndpoint();
      List<X509Certificate> ssoCertificate = admin.getTrustAnchors();
      assertEquals(1, ssoCertificate.size());

      // no VKS provider: VECS cannot load, the endpoint's trust anchors are used
      assertThrows(RuntimeException.class, VecsTrustStoreWrapper.TRUSTED_ROOTS::getTrustedCertificates);
      assertEquals(ssoCertificate, new StsTrustedCertificatesFactory(false).getStsTrustedCertificates());

      Security.addProvider(new VecsProvider());
      assertEquals(ssoCertificate, VecsTrustStoreWrapper.TRUSTED_ROOTS.getTrustedCertificates());
      assertEquals(ssoCertificate, new StsTrustedCertificatesFactory(false).getStsTrustedCertificates());

      // VECS loaded but does not trust the SSO server: no fallback to the trust anchors
      VecsTrustStoreWrapper.TRUSTED_ROOTS.getTrustedCertificates().clear();
      assertThrows(CertificateValidationException.class,
            () -> SsoAdminClientFactory.createAdminClient(admin.getAddress(), ssoCertificate));
   }
}
