/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server;

/** Checks each activation before its method runs. */
public interface ActivationValidator {

   void validate(Activation activation, Future f);

   interface Future {
      void setValid();

      void setFault(Exception fault);
   }
}
