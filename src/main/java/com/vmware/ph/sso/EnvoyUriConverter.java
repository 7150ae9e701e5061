package com.vmware.ph.sso;

import com.vmware.vim.featurestateswitch.FeatureState;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;

public class EnvoyUriConverter {
   private static final Logger log = LoggerFactory.getLogger(EnvoyUriConverter.class);

   private static final String ENVOY_SCHEME  = "http";
   private static final String ENVOY_HOST         = "localhost";
   private static final String ENVOY_SIDECAR_PORT = "1080";

   public static String convertToLocalEnvoySidecarUri(String uriString) {
      if (StringUtils.isNotBlank(uriString)) {
         // Null or blank strings skip parsing and are returned as given; malformed text makes
         // URI.create throw IllegalArgumentException.
         uriString = convertToLocalEnvoySidecarUri(URI.create(uriString)).toString();
      }
      return uriString;
   }

   public static URI convertToLocalEnvoySidecarUri(URI uri) {
      // The feature state is read on every call, so a toggled switch takes effect without
      // restarting.
      boolean fssEnabled = FeatureState.getVC_FIPS_SIDECAR();
      log.debug("VC_FIPS_SIDECAR fss state is {}", fssEnabled);

      if (fssEnabled) {
         UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(uri);
         uri = uriBuilder.host(ENVOY_HOST).port(ENVOY_SIDECAR_PORT).scheme(ENVOY_SCHEME).build()
               .toUri();
      }
      return uri;
   }

}
