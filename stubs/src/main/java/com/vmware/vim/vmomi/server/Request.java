/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.common.BindingInfo;

/** A request as it came in: its binding (peer) and the SAML token it carries, if any. */
public class Request {

   private final BindingInfo bindingInfo;
   private final SamlToken samlToken;

   public Request(BindingInfo bindingInfo, SamlToken samlToken) {
      this.bindingInfo = bindingInfo;
      this.samlToken = samlToken;
   }

   public BindingInfo getBindingInfo() {
      return bindingInfo;
   }

   SamlToken getSamlToken() {
      return samlToken;
   }
}
