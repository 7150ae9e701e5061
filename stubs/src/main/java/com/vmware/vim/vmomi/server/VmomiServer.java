/*
 * Stand-in for the maker's VMOMI server (the host of the managed objects): in process, no network.
 * It holds the VMODL version, the managed objects by moId, one ActivationValidator and one MOB
 * Authenticator, and runs each call through them. Its main is the example that does the host's part.
 */
package com.vmware.vim.vmomi.server;

import com.vmware.ph.sharedcfg.server.SharedConfigServer;
import com.vmware.ph.sharedcfg.server.auth.MobAuthenticatorSso;
import com.vmware.provider.VecsProvider;
import com.vmware.vim.binding.phonehome.data.ConsentConfiguration;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.phonehome.data.ProxySettings;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.PrivilegeId;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.common.TcpBindingInfo;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class VmomiServer {

   private final Map<String, ManagedObjectBase> managedObjects = new HashMap<>();
   private final ActivationValidator validator;
   private final Authenticator mobAuthenticator;

   public VmomiServer(VmodlVersion version, ActivationValidator validator, Authenticator mobAuthenticator) {
      this.validator = validator;
      this.mobAuthenticator = mobAuthenticator;
      // the VECS key store provider of this machine
      if (Security.getProvider("VECS") == null) {
         Security.addProvider(new VecsProvider());
      }
      System.out.println("VMOMI server stand-in started, VMODL version " + version);
   }

   public void addManagedObject(ManagedObjectBase managedObject) {
      managedObjects.put(managedObject.getMoId(), managedObject);
   }

   /** MOB login: runs the authenticator and returns the session data it set. */
   public SessionAuthData login(String user, String password) {
      AtomicReference<SessionAuthData> authData = new AtomicReference<>();
      mobAuthenticator.authenticate(user, password, authData::set);
      return authData.get();
   }

   /**
    * Calls the {@link Future} form of a method of a managed object from a caller on loopback.
    *
    * @param session the caller's MOB session data, or null for none
    * @param samlToken the token the request carries, or null for none
    * @return what the method set
    * @throws Exception the fault of the validator or of the method
    */
   public Object invoke(SessionAuthData session, SamlToken samlToken, String moId, String methodName, Object... args)
         throws Exception {
      ManagedObjectBase managedObject = managedObjects.get(moId);
      if (managedObject == null) {
         throw new IllegalArgumentException("No managed object " + moId);
      }
      Method method = findFutureMethod(managedObject, methodName, args.length);
      PrivilegeId privilege = method.getAnnotation(PrivilegeId.class);
      Activation activation = new Activation(
            new ManagedMethod(methodName, privilege == null ? null : privilege.value(),
                  new ManagedObjectType(method.getDeclaringClass())),
            new Session(session),
            new Request(new TcpBindingInfo(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), samlToken));

      AtomicReference<Exception> fault = new AtomicReference<>();
      validator.validate(activation, new ActivationValidator.Future() {
         @Override
         public void setValid() {
         }

         @Override
         public void setFault(Exception validationFault) {
            fault.set(validationFault);
         }
      });
      if (fault.get() != null) {
         throw fault.get();
      }

      ServerFuture<Object> future = new ServerFuture<>(activation);
      Object[] callArgs = Arrays.copyOf(args, args.length + 1);
      callArgs[args.length] = future;
      try {
         method.invoke(managedObject, callArgs);
      } catch (InvocationTargetException e) {
         throw (Exception) e.getCause();
      }
      return future.get();
   }

   /** The binding interface's method of that name whose last parameter is a Future. */
   private static Method findFutureMethod(ManagedObjectBase managedObject, String methodName, int argCount) {
      for (Class<?> bindingType : managedObject.getClass().getInterfaces()) {
         for (Method method : bindingType.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argCount + 1
                  && method.getParameterTypes()[argCount] == Future.class) {
               return method;
            }
         }
      }
      throw new IllegalArgumentException("No method " + methodName + " with " + argCount + " arguments");
   }

   /**
    * The example: java ... VmomiServer USER PASSWORD [true|false]. Starts the shared config server,
    * logs in through the MOB, calls each service method once (storing the given consent, true when
    * left out), then ConsentConfigurationService.get with a request token and no session, and
    * anonymously.
    */
   public static void main(String[] args) throws Exception {
      String user = args[0];
      String password = args[1];
      boolean consent = args.length < 3 || Boolean.parseBoolean(args[2]);

      VmomiServer server = SharedConfigServer.start();
      SessionAuthData session = server.login(user, password);
      System.out.println("MOB login of " + user + ": " + (session.getUser() == null ? "anonymous" : session.getUser()));

      Object stored = server.call(session, null, "ConsentConfigurationService", "get");
      String version = stored instanceof ConsentConfigurationData
            ? Integer.toString(Integer.parseInt(((ConsentConfigurationData) stored).getVersion()) + 2) : "2";
      server.call(session, null, "ConsentConfigurationService", "set", new ConsentConfigurationData(
            new ConsentConfiguration[] { new ConsentConfiguration(consent, 1, null),
                  new ConsentConfiguration(consent, 2, null) }, version));
      server.call(session, null, "ConsentConfigurationService", "validatePrivilegeForSet");
      server.call(session, null, "InstanceIdService", "get");
      server.call(session, null, "NetworkConfigurationService", "set",
            (Object) new ProxySettings[] { new ProxySettings("proxy.example.local", 3128, null, null) });
      server.call(session, null, "NetworkConfigurationService", "get");

      SamlToken token = null;
      try {
         token = new MobAuthenticatorSso(Boolean.TRUE).getStsToken(user, password);
      } catch (Exception e) {
         System.out.println("No request token for " + user + ": " + e);
      }
      System.out.println("With a request token and no session:");
      server.call(null, token, "ConsentConfigurationService", "get");
      System.out.println("Anonymously:");
      server.call(null, null, "ConsentConfigurationService", "get");
   }

   /** Invokes, prints the result or the fault and returns the result (null after a fault). */
   private Object call(SessionAuthData session, SamlToken token, String moId, String methodName, Object... args) {
      try {
         Object result = invoke(session, token, moId, methodName, args);
         System.out.println(moId + "." + methodName + " -> "
               + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
         return result;
      } catch (Exception e) {
         System.out.println(moId + "." + methodName + " -> fault " + e);
         return null;
      }
   }
}
