/*
 * Stand-in for the maker's SSO admin client library: an in-process SSO admin server, no network.
 * Its certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.admin.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public final class CertificateUtil {

   private CertificateUtil() {
   }

   /**
    * @param base64Der a certificate in DER, Base64-encoded (PEM without its header lines)
    * @throws IllegalArgumentException when it is not a certificate
    */
   public static X509Certificate decodeCertificate(String base64Der) {
      try {
         byte[] der = Base64.getMimeDecoder().decode(base64Der);
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(der));
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Invalid certificate", e);
      }
   }
}
