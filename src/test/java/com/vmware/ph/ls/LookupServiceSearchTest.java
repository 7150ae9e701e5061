/*
 * Checks that the lookup service search turns a missing endpoint type into a
 * ServiceRegistryException. The private finder is called through reflection, so its exception
 * arrives wrapped in InvocationTargetException. The cause is then rethrown so its type can be
 * checked.
 */
package com.vmware.ph.ls;

import static org.junit.Assert.assertThrows;

import com.vmware.provider.VecsProvider;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;

public class LookupServiceSearchTest {

   @BeforeClass
   public static void vecsOfTheHost() {
      // The provider is added once for the whole class, before the search is built.
      Security.addProvider(new VecsProvider());
   }

   @Test
   public void noEndpointOfTheAskedTypeIsAServiceRegistryException() throws Exception {
      Method find = LookupServiceSearch.class.getDeclaredMethod("findFirstServiceByServiceAndEndpointType",
            ServiceType.class, EndpointType.class);
      find.setAccessible(true);
      LookupServiceSearch search = new LookupServiceSearch("https://localhost:7444/lookupservice/sdk");

      InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> find.invoke(search,
            new ServiceType("com.vmware.cis", "cs.identity"), new EndpointType("vmomi", "com.vmware.cis.cs.unknown")));
      // Rethrowing the cause lets assertThrows check the type that the finder itself threw.
      assertThrows(ServiceRegistryException.class, () -> {
         throw e.getCause();
      });
   }
}
