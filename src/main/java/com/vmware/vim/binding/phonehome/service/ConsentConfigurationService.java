package com.vmware.vim.binding.phonehome.service;

import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.PrivilegeId;

/**
 * Reads and stores the consents. Every method has a plain and a {@link Future} form.
 */
public interface ConsentConfigurationService {

   ConsentConfigurationData get();

   void get(Future<ConsentConfigurationData> f);

   void set(ConsentConfigurationData consentConfigs);

   @PrivilegeId("SSO.Administrator")
   void set(ConsentConfigurationData consentConfigs, Future<Void> f);

   void validatePrivilegeForSet();

   @PrivilegeId("SSO.Administrator")
   void validatePrivilegeForSet(Future<Void> f);
}
