package com.vmware.ph.sso;

import static org.junit.Assert.assertEquals;

import com.vmware.ph.ls.LookupServiceSearch;
import com.vmware.provider.VecsProvider;

import java.security.Security;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class EnvoyUriConverterTest {

   @BeforeClass
   public static void vecsOfTheHost() {
      // Security.addProvider is JVM-wide and nothing here removes it, so the VKS key store type
      // stays available to every test in this class.
      Security.addProvider(new VecsProvider());
   }

   @After
   public void switchOff() {
      // The switch is a JVM-wide system property, so clearing it after each test makes every test
      // start with it off, whatever the run order.
      System.clearProperty("VC_FIPS_SIDECAR");
   }

   @Test
   public void convertsToTheLocalSidecarOnlyWhenTheSwitchIsOn() {
      // With the property unset, the address comes back unchanged.
      assertEquals("https://sso.example:443/sts?x=1",
            EnvoyUriConverter.convertToLocalEnvoySidecarUri("https://sso.example:443/sts?x=1"));

      System.setProperty("VC_FIPS_SIDECAR", "true");
      assertEquals("http://localhost:1080/sts?x=1",
            EnvoyUriConverter.convertToLocalEnvoySidecarUri("https://sso.example:443/sts?x=1"));
      // A blank string is returned as is, even with the switch on.
      assertEquals(" ", EnvoyUriConverter.convertToLocalEnvoySidecarUri(" "));
   }

   @Test
   public void lookupServiceAndEndpointsGoThroughTheSidecarWhenSwitchAndFlagAreOn() {
      System.setProperty("VC_FIPS_SIDECAR", "true");
      String url = new LookupServiceUrlProvider(true).getLookupServiceUrl();
      assertEquals("http://localhost:1080/lookupservice/sdk", url);
      LookupServiceSearch search = new LookupServiceSearch(url, true);
      // Endpoints found through the lookup service are rewritten the same way, keeping their full
      // path down to the domain segment.
      assertEquals("http://localhost:1080/sso-adminserver/sdk/example.local",
            search.findSsoAdminEndpoint().getAddress().toString());
      assertEquals("http://localhost:1080/sts/STSService/example.local",
            search.findSsoStsEndpoint().getAddress().toString());

      // the flag off: as given
      assertEquals("https://localhost:7444/lookupservice/sdk", new LookupServiceUrlProvider(false).getLookupServiceUrl());
      // The url passed here is the sidecar address, yet with the flag false the STS endpoint comes
      // back as registered; so the flag decides whether endpoints are rewritten.
      assertEquals("https://localhost/sts/STSService/example.local",
            new LookupServiceSearch(url, false).findSsoStsEndpoint().getAddress().toString());
   }
}
