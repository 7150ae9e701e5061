/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server.session;

/** What a login left in the session. */
public interface SessionAuthData {

   void sessionClosed();

   String getUser();
}
