/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server.exception;

public class SignatureValidationException extends RuntimeException {

   public SignatureValidationException(String message) {
      super(message);
   }
}
