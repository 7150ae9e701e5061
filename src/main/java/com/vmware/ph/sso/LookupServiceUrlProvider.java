package com.vmware.ph.sso;

import com.vmware.af.VmAfClient;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the LookupServiceURL
 * It uses the VMware AFSDK to determine the LookupServiceURL. If the AFSDK is not available, then the value given at
 * construction (or the default one) is returned. This mechanism is helpful during development when the services required
 * by the AFSDK are not available on the development machine - such services might be 'VMware afd service' and
 * 'VMware Authentication Framework service'
 */
public class LookupServiceUrlProvider {
   private static final Logger log = LoggerFactory.getLogger(LookupServiceUrlProvider.class);
   private static final String DEFAULT_LOOKUP_SERVICE_URL = "http://localhost:7444/lookupservice/sdk";

   private String lookupServiceUrl;
   /**
    * Defaults to true, and a null constructor argument keeps that default.
    */
   private Boolean shouldUseEnvoySidecar = true;

   public LookupServiceUrlProvider(Boolean shouldUseEnvoySidecar) {
      this(DEFAULT_LOOKUP_SERVICE_URL, shouldUseEnvoySidecar);
   }

   /**
    * Supplying an explicit URL turns the sidecar conversion off.
    */
   public LookupServiceUrlProvider(String lookupServiceUrl) {
      this(lookupServiceUrl, false);
   }

   /**
    * The URL passed here is only a fallback, because getLookupServiceUrl replaces it whenever the
    * AFSDK answers.
    */
   private LookupServiceUrlProvider(String defaultLookupUrl, Boolean shouldUseEnvoySidecar) {
      lookupServiceUrl = defaultLookupUrl;
      if (shouldUseEnvoySidecar != null) {
         this.shouldUseEnvoySidecar = shouldUseEnvoySidecar;
      }
   }

   /**
    * @return The LookupServiceURL. If the AFSDK is available then it is used to discover the LookupServiceURL. If not,
    * the currently stored value is used. When enabled, the URL is converted to the local envoy sidecar URI.
    */
   public String getLookupServiceUrl() {
      // Every call asks the AFSDK again and overwrites the stored URL. The stored value is kept
      // only when the AFSDK classes fail to load or initialise. Other exceptions from VmAfClient
      // reach the caller.
      try {
         VmAfClient vmaf = new VmAfClient("localhost");
         lookupServiceUrl = vmaf.getLSLocation();
      } catch (ExceptionInInitializerError | NoClassDefFoundError e) {
         log.error("Couldn't access the 'VMware afd service'. If running in a "
               + "production system, this error indicates corrupted installation of the 'VMware afd "
               + "service'. As a result the PhoneHome ConsentConfigurationService will not work. In "
               + "order to resolve the issue you can try to restart the 'VMware afd service'. If running "
               + "in a development mode, this error is expected and the required pieces of information "
               + "that are to be provided by the 'VMware afd service', such as LookupServiceURL = "
               + lookupServiceUrl + ", are taken from a configuration file.", e);
      }
      log.debug("shouldUseEnvoySidecar: {}", shouldUseEnvoySidecar);
      // The converted URL is written back to the field. Converting again gives the same result,
      // since the host, port and scheme are already the sidecar's.
      if (shouldUseEnvoySidecar && StringUtils.isNotBlank(lookupServiceUrl)) {
         log.debug("lookupServiceUrl before envoy conversion is {}", lookupServiceUrl);
         lookupServiceUrl = EnvoyUriConverter.convertToLocalEnvoySidecarUri(lookupServiceUrl);
         log.debug("lookupServiceUrl after envoy conversion is {}", lookupServiceUrl);
      }
      log.debug("returning lookupServiceUrl: {}", lookupServiceUrl);
      return lookupServiceUrl;
   }

   /**
    * Returns whatever was last stored, possibly the converted URL, and does not run discovery.
    */
   @Override
   public String toString() {
      return lookupServiceUrl;
   }
}
