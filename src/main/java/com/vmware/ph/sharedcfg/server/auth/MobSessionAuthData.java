/*
 * Carries the SAML token of one MOB session, or null for an anonymous one, for AuthValidator to
 * read; closing the session releases nothing.
 */
package com.vmware.ph.sharedcfg.server.auth;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

/**
 * Holds session specific data for a given MOB session.
 *
 */
public class MobSessionAuthData implements SessionAuthData {

   public final SamlToken token;

   public MobSessionAuthData(SamlToken token) {
      this.token = token;
   }
   @Override
   public void sessionClosed() {
   }

   @Override
   public String getUser() {
      // Anonymous sessions report no user.
      if (null != this.token) {
         return "" + this.token.getSubject();
      } else {
         return null;
      }
   }

   public SamlToken getToken() {
      return token;
   }
}
