/*
 * Stand-in for the maker's VMODL fault bindings.
 */
package com.vmware.vim.binding.vmodl;

/** The base of the VMODL faults; unchecked, its message settable. */
public class RuntimeFault extends RuntimeException {

   private String message;

   public void setMessage(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }

   public void setFaultCause(Throwable cause) {
      initCause(cause);
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + ": " + message;
   }
}
