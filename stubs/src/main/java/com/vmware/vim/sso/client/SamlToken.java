/*
 * Stand-in for the maker's SSO client library: an in-process STS, no network. Users, passwords,
 * groups and the SSO domain come from standin.properties; the issuer is the stand-in SSO certificate.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/** A token the STS issued: subject, groups, issuing certificate and expiry. */
public class SamlToken {

   private final PrincipalId subject;
   private final List<PrincipalId> groupList;
   private final X509Certificate issuerCertificate;
   private final Date expirationTime;

   public SamlToken(PrincipalId subject, List<PrincipalId> groupList, X509Certificate issuerCertificate,
         Date expirationTime) {
      this.subject = subject;
      this.groupList = groupList;
      this.issuerCertificate = issuerCertificate;
      this.expirationTime = expirationTime;
   }

   public PrincipalId getSubject() {
      return subject;
   }

   public List<PrincipalId> getGroupList() {
      return groupList;
   }

   public X509Certificate getIssuerCertificate() {
      return issuerCertificate;
   }

   public Date getExpirationTime() {
      return expirationTime;
   }

   @Override
   public String toString() {
      return "SamlToken[subject=" + subject + ", groups=" + groupList + ", expires=" + expirationTime + "]";
   }
}
