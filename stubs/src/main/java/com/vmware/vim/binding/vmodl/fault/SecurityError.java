/*
 * Stand-in for the maker's VMODL fault bindings.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SecurityError extends RuntimeFault {
}
