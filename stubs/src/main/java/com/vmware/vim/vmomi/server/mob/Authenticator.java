/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server.mob;

import com.vmware.vim.vmomi.server.session.SessionAuthData;

/** Logs a user into the MOB (managed object browser). */
public interface Authenticator {

   void authenticate(String user, String password, Future f);

   interface Future {
      void setSessionAuthData(SessionAuthData authData);
   }
}
