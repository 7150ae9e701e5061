/*
 * Answers instance-id requests with a fixed constant, completing the future directly with no
 * lookup or shared state, and logs construction and each call at debug level.
 */
package com.vmware.ph.sharedcfg.server.impl;

import com.vmware.vim.binding.phonehome.service.InstanceIdService;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceIdServiceImpl extends ManagedObjectBase implements InstanceIdService {
   
   // hard-coded instance Id value that is always returned
   private static final String THE_INSTANCE_ID = "hard-coded-instance-id";
   
   private static final Logger log = LoggerFactory.getLogger(InstanceIdServiceImpl.class);
   
   public InstanceIdServiceImpl(String moId, String guid) {
      super(moId, guid);
      log.debug("InstanceIdServiceImpl constructor called with params : " + moId + ", " + guid);
   }

   @Override
   public void get(Future<String> f) {
      log.debug("get InstanceId returns a hard-coded value = " + THE_INSTANCE_ID);
      // Every caller gets the same value on every call, since nothing ever changes it.
      f.set(THE_INSTANCE_ID);
   }

   @Override
   public String get() {
      // only the asynchronous variant is served
      return null;
   }

}
