/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.Future;

/** The future of one call: the activation it runs in, then its result or fault. */
public class ServerFuture<T> implements Future<T> {

   private final Activation activation;
   private T result;
   private Exception fault;

   public ServerFuture(Activation activation) {
      this.activation = activation;
   }

   public Activation getActivation() {
      return activation;
   }

   @Override
   public void set() {
      set(null);
   }

   @Override
   public void set(T result) {
      this.result = result;
   }

   @Override
   public void setException(Exception fault) {
      this.fault = fault;
   }

   /** The result that was set, or the fault that was set, thrown. */
   public T get() throws Exception {
      if (fault != null) {
         throw fault;
      }
      return result;
   }
}
