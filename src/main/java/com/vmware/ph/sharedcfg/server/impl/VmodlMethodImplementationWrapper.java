package com.vmware.ph.sharedcfg.server.impl;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vim.vmomi.server.common.BindingInfo;
import com.vmware.vim.vmomi.server.common.TcpBindingInfo;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

/**
 * VmodlMethodImplementationWrapper provides facilities for a type safe execution of server VSOI method implementations.
 * The most important features are:
 * 
 * 		- ability to execute a prepStep and to fully retry the method execution once in case of failure.
 * 		- exceptions are not unwinded but converted to <code>RuntimeFault</code>s -- while keeping a full execution log. 
 * 
 * <h5>Tips and Tricks</h5>
 * <ul>
 * 	<li>The standard way of implementing service method methods is 
 * 		<pre>
 * 			VmodlMethodImplementationWrapper.invokeAndAssignResult_WithPreparationStep(new Callable&lt;String&gt;() {
 * 				public String call() {
 * 					// ... something
 * 					return "it works";
 * 				}
 * 			}, new Callable&lt;Void&gt;() {
 * 				public Void call() {
 * 					// ... prepStep something
 * 					return null;
 * 				}
 * 			}, f, log);
 * 		</pre>
 * 	</li>
 * 	<li>
 * 		If the <code>prepStep</code> or <code>doCallable</code> can not be made with just a method call, it is possible to specify
 * 		<code>Callable</code> directly:
 * 		<pre>
 * 			Callable prepStep = new Callable() {
 * 				public Object call() {
 * 					prepareStuff(param1, param2);
 * 					return null;
 * 				}
 * 			}
 * 		
 * 			Callable&lt;String&gt; doCallable = new Callable&lt;String&gt;() {
 * 				public String call() {
 * 					return makeString();
 * 				}
 * 			}
 * 			
 * 			VmodlMethodImplementationWrapper.invokeAndAssignResult_WithPreparationStep(
 *				doCallable,
 *				prepStep, f, log);
 *  		</pre>
 * 		<p>
 * 		If there is no prep step pass <code>null</code> as <code>prepStep</code>; no retry is attempted then.
 *     <p>
 *  </li>
 * 
 * 	<li>Audit logging is performed on <code>INFO</code> level, so keep this in mind when setting up logging subsystem</li>
 * </ul>
 */
public class VmodlMethodImplementationWrapper {

	/**
	 * The wrapper will log the invocation initiation together with the caller's peer address.
	 */
	public static <T> void invokeAndAssignResult_WithPreparationStep(Callable<T> doCallable, Callable<?> prepStep,
			ServerFuture<T> f, Logger log) {

		FutureResult<T> res = new FutureResult<T>(
				null,
				new RuntimeException("Vmodl method invocation failed for unknown reason. This is a bug in this particular method and should be investigated."));

		try {
			auditInvocation(doCallable, f, log);
			res = invoke_WithPreparationStep(doCallable, prepStep, log);
		} finally {
			completeFuture(f, res, log);
		}
	}
	
	private static <T> FutureResult<T> invoke_WithPreparationStep(
			Callable<T> doCallable, Callable<?> prepStep, Logger log) {

		FutureResult<T> res;
		res = invoke(doCallable);
		if (!res.completedSuccessfully()) {
			log.debug("Failed original execution attempt with ", res.fault);

			if (null != prepStep) {
				log.debug("Will execute a preparation step and will retry again.");
				invoke(prepStep);
				// no further treatment of the prepStep execution result

				log.debug("Preparation step executed. Retrying original execution.");
				res = invoke(doCallable);
				log.debug("Original execution retried, result is {}", res);

			} else {
				log.debug("Preparation step not provided, so a retry will not be attempted.");
			}
		}
		return res;
	}

	private static <T> void completeFuture(ServerFuture<T> f,
			FutureResult<T> res, Logger log) {
		if (res.completedSuccessfully()) {
			logReturnValue(log, f, res.result);
			f.set(res.result);
		} else {
			logAndSetException(log, f, res.fault, exceptionToFault(res.fault));
		}
	}

	public static class FutureResult<T> {
		private final T result;
		private final Throwable fault;

		public FutureResult(T result, Throwable fault) {
			super();
			this.result = result;
			this.fault = fault;
		}

		public boolean completedSuccessfully() {
			return null == fault;
		}

		@Override
		public String toString() {
			return FutureResult.class.getSimpleName() + "@" + hashCode() +
					"[result=" + result + ", fault=" + fault + "]";
		}		
	}

	public static <T> FutureResult<T> invoke(Callable<T> method) {
		FutureResult<T> res;
		try {
			final T r = method.call();
			res = new FutureResult<T>(r, null);
		} catch (Exception | Error e) {
			res = new FutureResult<T>(null, e);
		}
		return res;
	}

	protected static RuntimeFault exceptionToFault(Throwable t) {
		if (t instanceof IllegalArgumentException) {
			final InvalidArgument fault = new InvalidArgument();
			final String SEE_BUG_750576 = "";
			fault.setInvalidProperty(SEE_BUG_750576);
			return fault;
		} 
		
		if (t instanceof UnsupportedOperationException) {
			return new NotSupported();
		} 
		
		if (t instanceof Exception) {
			return new SystemError();
		}

		if (t instanceof Error) {
			final SystemError fault = new SystemError();
			fault.setMessage(t.getMessage());
			fault.setFaultCause(new RuntimeException(t));
			return fault;
		}
		
		return new SystemError();
	}

	private VmodlMethodImplementationWrapper() {
	}

	private static void logAndSetException(Logger log, Future<?> f, Throwable t,
			RuntimeFault fault) {
		String message = t.getMessage();
		log.error(message, t);
		fault.setMessage(message);
		f.setException(fault);
	}

	// --- AUDIT ---
	
	
	
	private static <T> void auditInvocation(Callable<T> method, ServerFuture<T> f, Logger log) {
		if (log.isInfoEnabled()) {
			String caller = getCaller(f);
			String methodName = VlsiUtil.getMethodName(f);

			log.info("Call to '" + methodName + "' initiated" + " [caller:" + caller + "]");
		}
	}

	private static String getCaller(ServerFuture<?> f) {
		String caller = "n/a";
		try {
			BindingInfo bindingInfo = f.getActivation().getRequest().getBindingInfo();
			if (bindingInfo instanceof TcpBindingInfo) {
				TcpBindingInfo bi = (TcpBindingInfo) bindingInfo;
				caller = bi.getPeerAddress().toString();
			}
		} catch (Exception e) {
			caller = "N/A";
		}
		return caller;
	}

	private static void logReturnValue(Logger log, Future<?> f, Object object) {
		if (log.isInfoEnabled()) {
			if (ServerFuture.class.isAssignableFrom(f.getClass())) {
				log.info(String.format("Call to '%s' return value is '%s'", 
						VlsiUtil.getMethodName((ServerFuture<?>) f), 
						VlsiUtil.objectToString(object)));
			} else {
				log.info(String.format("Method return value is '%s'", 
						VlsiUtil.objectToString(object)));
			}
		}
	}
	
	static class VlsiUtil {
		
		public static String toString(ManagedMethod method) {
			assert method != null;
			return method.getManagedObjectType().getTypeClass().getSimpleName() + '.' +
					method.getName();
		}

		public static <T> String getMethodName(ServerFuture<T> f) {
			try {
				final ManagedMethod managedMethod = f.getActivation().getMethod();
				return toString(managedMethod);
			} catch (NullPointerException e) {
				return "method-name-not-available-during-unit-tests";
			}
		}

		public static String objectToString(Object object) {
			if (object != null && object.getClass().isArray()) {
				// The array may hold primitives, so its elements are
				// copied into an Object[] before formatting.

				// count array length
				int length = Array.getLength(object);
				// recreate the array
				Object[] array = new Object[length];
				for (int i = 0; i < length; i++) {
					array[i] = Array.get(object, i);
				}
				// now it is an array of objects, so we can use Arrays.toString
				return Arrays.toString(array);
			}

			return String.valueOf(object);
		}
		
	}
	
}
