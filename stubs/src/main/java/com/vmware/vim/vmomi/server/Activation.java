/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.List;

/** One call of a managed method: the method, the caller's session and the request. */
public class Activation {

   private final ManagedMethod method;
   private final Session session;
   private final Request request;

   public Activation(ManagedMethod method, Session session, Request request) {
      this.method = method;
      this.session = session;
      this.request = request;
   }

   public ManagedMethod getMethod() {
      return method;
   }

   public Session getSession() {
      return session;
   }

   public Request getRequest() {
      return request;
   }

   /**
    * @return null when the request has no token, the token when its issuer is among certs
    * @throws InvalidSignatureException when the token's issuer is not among certs
    */
   public SamlToken findSamlToken(List<X509Certificate> certs) {
      SamlToken token = request.getSamlToken();
      if (token == null || certs.contains(token.getIssuerCertificate())) {
         return token;
      }
      throw new InvalidSignatureException("The request token is not signed by a trusted certificate");
   }
}
