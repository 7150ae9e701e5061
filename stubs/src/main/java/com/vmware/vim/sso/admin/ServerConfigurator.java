/*
 * Stand-in for the maker's SSO admin client library: an in-process SSO admin server, no network.
 * Its certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import standin.Settings;

/** The SSO server's configuration. */
public class ServerConfigurator {

   /** The STS signing certificates. */
   public List<X509Certificate> getTrustedCertificates() {
      return Collections.singletonList(Settings.ssoCertificate());
   }
}
