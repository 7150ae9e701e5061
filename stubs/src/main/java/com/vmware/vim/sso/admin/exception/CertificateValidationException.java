/*
 * Stand-in for the maker's SSO admin client library: an in-process SSO admin server, no network.
 * Its certificate is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.admin.exception;

/** The server's certificate is not trusted; unchecked. */
public class CertificateValidationException extends RuntimeException {

   public CertificateValidationException(String message) {
      super(message);
   }
}
