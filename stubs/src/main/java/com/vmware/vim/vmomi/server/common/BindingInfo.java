/*
 * Stand-in for the maker's VMOMI server library (the host of the managed objects).
 */
package com.vmware.vim.vmomi.server.common;

/** How a request reached the server. */
public interface BindingInfo {
}
