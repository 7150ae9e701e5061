/*
 * Authorizes each VMODL method call by mapping the method's privilege id to a Privilege and
 * checking the caller's SAML token against it. The token comes from TokenProvider: from the MOB
 * session data when the session has any, otherwise from the request itself, validated against STS
 * signing certificates that are loaded lazily and reloaded once when no token results.
 * Administrator calls also require membership of Administrators, or a vpxd-extension solution user
 * in SolutionUsers, with subject and group both in the system domain. Each outcome is reported
 * through the Future, as setValid or a SecurityError fault.
 */
package com.vmware.ph.sharedcfg.server.auth;

import com.vmware.ph.sso.ServiceUnavailableException;
import com.vmware.ph.sso.StsTrustedCertificatesFactory;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures the VMODL request carries a SAML token with the privileges required
 * by the invoked method, and returns a SecurityError when it does not.
 *
 */
public class AuthValidator implements ActivationValidator {
   private static final Logger log = LoggerFactory.getLogger(AuthValidator.class);

   private final TokenProvider tokenProvider;
   private final String systemDomain;

   public AuthValidator(StsTrustedCertificatesFactory stsTrustedCertificatesFactory,
                        String domainDn) {
      this(new TokenProvider(stsTrustedCertificatesFactory), domainDn);
   }

   public AuthValidator(TokenProvider tokenProvider, String domainDn) {
      Validate.notNull(domainDn);
      this.tokenProvider = tokenProvider;
      // Turns an LDAP-style DN into a dotted domain name, e.g. "dc=vsphere,dc=local" becomes
      // "vsphere.local"; only the lowercase "dc=" prefix is stripped.
      this.systemDomain = domainDn.replace("dc=", "").replace(',', '.').trim();
      log.info("Initialized AuthValidator with system domain {} from domain DN {}",
               this.systemDomain, domainDn);
   }

   @Override
   public void validate(Activation activation, Future f) {
      String requiredPrivilegeId = activation.getMethod().getPrivilegeId();
      // A method with no privilege id maps to NONE, and an id matching no known name maps to
      // INVALID, which reaches the default branch and is refused.
      Privilege requiredPrivilege = Privilege.fromPrivilege(requiredPrivilegeId);
      switch (requiredPrivilege) {
      case ADMINISTRATOR:
         if (checkSsoAdministrator(activation)) {
            f.setValid();
         } else {
            setFail(f, "Authorization check failed - user does not have required permissions. The VMODL method will not be executed. Only members of Administrators group can call this method.");
         }
         break;
      // NONE is grouped with AUTHENTICATED, so a method that declares no privilege still needs a
      // token; only ANONYMOUS skips the token check.
      case AUTHENTICATED:
      case NONE:
         if (checkAuthenticated(activation)) {
            f.setValid();
         } else {
            setFail(f, "User is not logged in. Terminating method execution due to lack of privileges.");
         }
         break;
      case ANONYMOUS:
         f.setValid();
         break;
      default:
         setFail(f, "Permission '" + requiredPrivilege.privilegeName
               + "' is not implemented. Please check "
               + "if you are using the right predefined permissions by the Phone Home team or "
               + "contact Phone Home team for asistance");
      }
   }

   private boolean checkSsoAdministrator(Activation activation) {
      // The token is fetched once and checked directly, so the subject and groups read below come
      // from the same token that passed the null check.
      SamlToken token = this.tokenProvider.getToken(activation);
      if (!checkAuthenticated(token)) {
         return false;
      }
      String subjectName = token.getSubject().getName();
      String subjectDomain = token.getSubject().getDomain();
      List<PrincipalId> groupList = token.getGroupList();

      if (isVpxdExtensionSolutionUser(subjectName, subjectDomain, groupList)) {
         log.debug("{}@{} is vpxd-extension solution user and is authorized to do privileged operations.",
                   subjectName, subjectDomain);
         return true;
      }
      if (isAdministrator(groupList, subjectDomain)) {
         log.debug("{}@{} is member of Administrators group and is authorized to do privileged operations. ",
                   subjectName, subjectDomain);
         return true;
      }

      log.debug("Logged in user is not authorized to do privileged operations.");
      return false;
   }

   boolean isAdministrator(List<PrincipalId> groups, String domain) {
      boolean isAdministrator = isMemberOfGroup("Administrators", groups);
      boolean validDomain = isValidDomain(domain);
      return isAdministrator && validDomain;
   }

   boolean isVpxdExtensionSolutionUser(String subjectName, String domain, List<PrincipalId> groups) {
      boolean isMemberOfSolutionUserGroup = isMemberOfGroup("SolutionUsers", groups);
      // Only the name prefix is tested, so "vpxd-extension-1234" qualifies as long as it is in
      // SolutionUsers and the system domain.
      boolean isVpxdSolutionUserName = subjectName.startsWith("vpxd-extension");
      boolean validDomain = isValidDomain(domain);
      return isMemberOfSolutionUserGroup && isVpxdSolutionUserName && validDomain;
   }

   private boolean isMemberOfGroup(String groupName, List<PrincipalId> groups) {
      // A group counts only if its name matches exactly and its domain is the system domain, so an
      // Administrators group from another domain grants nothing; an empty list yields false.
      for (PrincipalId group : groups) {
         if (groupName.equals(group.getName())
            && isValidDomain(group.getDomain()))
         {
            return true;
         }
      }
      return false;
   }

   private boolean isValidDomain(String domain) {
      // Case-insensitive, so "VSPHERE.LOCAL" matches a system domain of "vsphere.local"; a null
      // domain never matches.
      return this.systemDomain.equalsIgnoreCase(domain);
   }

   private boolean checkAuthenticated(Activation activation) {
      SamlToken token = this.tokenProvider.getToken(activation);
      return checkAuthenticated(token);
   }

   private boolean checkAuthenticated(SamlToken token) {
      // Only presence is checked here; request tokens were already signature-checked by
      // TokenProvider, and MOB tokens by MobAuthenticatorSso before being stored.
      if (null == token) {
         return false;
      }
      return true;
   }

   /**
    * The fault returned through the Future stops the VMODL method from running, and the message is
    * logged as well.
    */
   private static void setFail(final Future f, String faultMsg) {
      log.error(faultMsg);
      SecurityError notAuthorized = new SecurityError();
      notAuthorized.setMessage(faultMsg);
      f.setFault(notAuthorized);
   }

   enum Privilege {
      NONE("n/a"), AUTHENTICATED("Authenticated"), ADMINISTRATOR("SSO.Administrator"), ANONYMOUS(
            "System.Anonymous"), INVALID("invalid");

      private final String privilegeName;

      Privilege(String privilegeName) {
         this.privilegeName = privilegeName;
      }

      /**
       * Matching is exact and case-sensitive: "SSO.Administrator" gives ADMINISTRATOR, while
       * "sso.administrator" gives INVALID.
       */
      public static Privilege fromPrivilege(String privilegeId) {
         if (null == privilegeId) {
            return NONE;
         }
         for (Privilege p : values()) {
            if (p.privilegeName.equals(privilegeId)) {
               return p;
            }
         }
         return INVALID;
      }
   }

   public static class TokenProvider {
      /**
       * Volatile because refreshStsCertificates swaps in a whole new list instead of editing this
       * one, so concurrent requests see the old or new list entire; empty means not yet loaded.
       */
      private volatile List<X509Certificate> stsCerts = new ArrayList<X509Certificate>();
      private final StsTrustedCertificatesFactory stsTrustedCertificatesFactory;

      public TokenProvider(StsTrustedCertificatesFactory stsTrustedCertificatesFactory) {
         this.stsTrustedCertificatesFactory = stsTrustedCertificatesFactory;
      }

      public SamlToken getToken(Activation activation) {
         SamlToken res = null;
         SessionAuthData authData = activation.getSession().getAuthData();

         // MobAuthenticatorSso stores a null token for an anonymous MOB session; that null is
         // returned as is, and the request itself is then not searched for a token.
         if (null != authData) {
            MobSessionAuthData mobAuthData = (MobSessionAuthData) authData;
            res = mobAuthData.getToken();
         } else {
            res = getTokenFromNonMobRequest(activation);
         }

         return res;
      }

      private SamlToken getTokenFromNonMobRequest(Activation activation) {
         SamlToken token = null;
         getStsCertificates();

         try {
            token = activation.findSamlToken(this.stsCerts);
         } catch (InvalidSignatureException | SignatureValidationException e) {
            log.warn("First attempt of token validation failed, error: {}. Will retry after updating SSO STS certificates.",
                      e.getMessage(), e);
         }

         // Reached when validation threw or the request carries no token at all, so a token-less
         // request also triggers a certificate reload before the second and last attempt.
         if (null == token) {
            /*
             * This is special case when SSO signing certificates are re-
             * generated. Then we want to load new set of SSO STS certificates
             */
            try {
               refreshStsCertificates();
               // Goes through getStsCertificates rather than the field, so if the reload left the
               // list empty it tries loading once more before retrying.
               token = activation.findSamlToken(getStsCertificates());
            } catch (InvalidSignatureException | SignatureValidationException e) {
               token = null;
               log.info("Failed validating authentication token in VMODL request. "
                        + "Either the VMODL request was made by missing authentication "
                        + "token (anonymous connection), or invalid token (malformed "
                        + "or expired)", e);
            }
         }
         return token;
      }

      private List<X509Certificate> getStsCertificates() {
         if (stsCerts.isEmpty()) {
            refreshStsCertificates();
         }
         return stsCerts;
      }

      private void refreshStsCertificates() {
         try {
            Collection<X509Certificate> trustedCerts =
                  stsTrustedCertificatesFactory.getStsTrustedCertificates();
            // The list is replaced in one assignment; if the factory throws
            // ServiceUnavailableException the previous list, possibly empty, stays in use.
            stsCerts = new ArrayList<X509Certificate>(trustedCerts);
         } catch (ServiceUnavailableException e) {
            log.info(e.getMessage()
                  + ". As a result STS certificates are not loaded"
                  + ". We ignore this error, because there is nothing we can do"
                  + ". The consequences are failing authentication when calling CEIP services", e);
         }
      }
   }
}
