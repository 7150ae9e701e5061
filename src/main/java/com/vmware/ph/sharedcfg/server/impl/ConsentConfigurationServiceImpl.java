/*
 * Serves the consent configuration managed object by reading and writing its data through the LDAP
 * facade, using the connection provider given at construction. Each asynchronous call runs through
 * VmodlMethodImplementationWrapper. If the read or write fails, the container-creating callable
 * built in the constructor runs and the operation is retried once. Either the result or a
 * converted fault is then set on the future. The synchronous variants throw, so only the
 * asynchronous ones are served.
 */
package com.vmware.ph.sharedcfg.server.impl;

import com.vmware.ph.ldap.LdapConnectionProvider;
import com.vmware.ph.sharedcfg.server.impl.ldap.LdapStuff;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.phonehome.service.ConsentConfigurationService;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsentConfigurationServiceImpl extends ManagedObjectBase implements ConsentConfigurationService {
   
   private static final Logger log =
      LoggerFactory.getLogger(ConsentConfigurationServiceImpl.class);

   private final LdapConnectionProvider provider;
   private final LdapStuff ldapFacade;

   /**
    * Built once per instance and shared by get and set; it runs only after a first failed attempt,
    * not before every call.
    */
   final Callable<?> prepStepCreateContainers;
   
   public ConsentConfigurationServiceImpl(String moId, String serverGuid, LdapConnectionProvider provider, LdapStuff ldapFacade) {
      super(moId, serverGuid);
      this.provider = provider;
      this.ldapFacade = ldapFacade;

      prepStepCreateContainers = this.ldapFacade.getCallableThatCreatesContainers(provider);
   }

   @Override
   public void get(Future<ConsentConfigurationData> f) {
      // The cast assumes the runtime passes a ServerFuture, which the wrapper needs in order to
      // log the caller and method name.
      VmodlMethodImplementationWrapper.invokeAndAssignResult_WithPreparationStep(new Callable<ConsentConfigurationData>() {
         @Override
         public ConsentConfigurationData call() {
            return ldapFacade.readConsentConfigrationData(provider);
         }
      }, prepStepCreateContainers, (ServerFuture<ConsentConfigurationData>) f, log);
   }

   @Override
   public ConsentConfigurationData get() {
      throw new RuntimeException("Fix server bindings not to include synchronous methods.");
   }

   @Override
   public void set(final ConsentConfigurationData consentConfigData, Future<Void> f) {
      VmodlMethodImplementationWrapper.invokeAndAssignResult_WithPreparationStep(new Callable<Void>() {
         @Override
         public Void call() {
            // Returns null because the Void future carries no value; a thrown exception becomes a
            // fault instead.
            ldapFacade.writeConsentConfigurationData(provider, consentConfigData);
            return null;
         }
      }, prepStepCreateContainers, (ServerFuture<Void>) f, log);
   }

   @Override
   public void set(ConsentConfigurationData consentConfigs) {
      throw new RuntimeException("Fix server bindings not to include synchronous methods.");
   }

   @Override
   public void validatePrivilegeForSet(Future<Void> f) {
      f.set(); // Add actual permission checking.
   }

   @Override
   public void validatePrivilegeForSet() {
      throw new RuntimeException("Fix server bindings not to include synchronous methods.");
   }
}
