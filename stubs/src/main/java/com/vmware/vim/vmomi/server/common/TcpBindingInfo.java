/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server.common;

import java.net.InetSocketAddress;

/** A request that came over TCP from a peer. */
public class TcpBindingInfo implements BindingInfo {

   private final InetSocketAddress peerAddress;

   public TcpBindingInfo(InetSocketAddress peerAddress) {
      this.peerAddress = peerAddress;
   }

   public InetSocketAddress getPeerAddress() {
      return peerAddress;
   }
}
