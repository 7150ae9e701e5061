/*
 * Stand-in for the maker's VMOMI core library.
 */
package com.vmware.vim.vmomi.core.types;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The privilege that a binding method requires; a method without it requires none. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrivilegeId {
   String value();
}
