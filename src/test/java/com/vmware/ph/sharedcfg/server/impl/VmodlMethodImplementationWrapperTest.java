/*
 * Tests how VmodlMethodImplementationWrapper maps a method's outcome onto a ServerFuture. run
 * calls the method, with an optional preparation step, and returns the future. The future's get
 * returns the result or throws the mapped fault.
 */
package com.vmware.ph.sharedcfg.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class VmodlMethodImplementationWrapperTest {

   private static <T> ServerFuture<T> run(Callable<T> method, Callable<?> prepStep) {
      ServerFuture<T> f = new ServerFuture<>(null);
      VmodlMethodImplementationWrapper.invokeAndAssignResult_WithPreparationStep(method, prepStep, f,
            LoggerFactory.getLogger(VmodlMethodImplementationWrapperTest.class));
      return f;
   }

   @Test
   public void exceptionsAndErrorsBecomeTheirFaults() {
      // IllegalArgumentException maps to InvalidArgument, UnsupportedOperationException to
      // NotSupported, and other runtime exceptions to SystemError.
      assertThrows(InvalidArgument.class, run(() -> {
         throw new IllegalArgumentException("bad");
      }, null)::get);
      assertThrows(NotSupported.class, run(() -> {
         throw new UnsupportedOperationException();
      }, null)::get);
      assertThrows(SystemError.class, run(() -> {
         throw new IllegalStateException();
      }, null)::get);
      // Errors also map to SystemError and keep their message. The original error sits two levels
      // down, as the cause of the fault's cause.
      SystemError error = assertThrows(SystemError.class, run(() -> {
         throw new OutOfMemoryError("full");
      }, null)::get);
      assertEquals("full", error.getMessage());
      assertTrue(error.getCause().getCause() instanceof OutOfMemoryError);
   }

   @Test
   public void retriesOnceAfterThePreparationStep() throws Exception {
      AtomicInteger calls = new AtomicInteger();
      AtomicInteger prepared = new AtomicInteger();
      // Fails until the preparation step has run once, then returns ok.
      Callable<String> failsUntilPrepared = () -> {
         calls.incrementAndGet();
         if (prepared.get() == 0) {
            throw new IllegalStateException("no containers");
         }
         return "ok";
      };

      // With a preparation step, the first failure runs the step and the method is retried once,
      // so it is called twice in all.
      assertEquals("ok", run(failsUntilPrepared, prepared::incrementAndGet).get());
      assertEquals(2, calls.get());

      calls.set(0);
      prepared.set(0);
      // Without a step there is no retry: one call, then a SystemError.
      assertThrows(SystemError.class, run(failsUntilPrepared, null)::get);
      assertEquals(1, calls.get());
   }
}
