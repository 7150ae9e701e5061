/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server.session;

/** A caller's session; its auth data is null when it never logged in through the MOB. */
public class Session {

   private final SessionAuthData authData;

   public Session(SessionAuthData authData) {
      this.authData = authData;
   }

   public SessionAuthData getAuthData() {
      return authData;
   }
}
