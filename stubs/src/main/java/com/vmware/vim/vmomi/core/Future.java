/*
 * Stand-in for the maker's VMOMI core library.
 */
package com.vmware.vim.vmomi.core;

/** Where a VMODL method implementation puts its result or its fault. */
public interface Future<T> {

   void set();

   void set(T result);

   void setException(Exception fault);
}
