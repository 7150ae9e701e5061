/*
 * Stand-in for the maker's VMOMI core library.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Arrays;
import java.util.List;

/** The binding packages a client or server works with. */
public class VmodlContext {

   private final List<String> packages;

   private VmodlContext(List<String> packages) {
      this.packages = packages;
   }

   public static VmodlContext createContext(String[] packages) {
      return new VmodlContext(Arrays.asList(packages));
   }

   public boolean contains(Class<?> bindingClass) {
      return packages.stream().anyMatch(p -> bindingClass.getPackageName().startsWith(p));
   }
}
