package com.vmware.ph.ls;

import com.vmware.ph.sso.EnvoyUriConverter;
import com.vmware.ph.sso.NullThumbprintVerifier;
import com.vmware.ph.sso.SsoAdminClientFactory;
import com.vmware.ph.vecs.VecsTrustStoreWrapper;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.admin.util.CertificateUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that uses the LS to obtain location and certificates for SSO services.
 *
 */
public class LookupServiceSearch {

   private static final ServiceType SERVICE_TYPE_SSO =
         new ServiceType("com.vmware.cis", "cs.identity");
   private static final EndpointType ENDPOINT_TYPE_SSO_STS =
         new EndpointType("wsTrust", "com.vmware.cis.cs.identity.sso");
   private static final EndpointType ENDPOINT_TYPE_SSO_ADMIN =
         new EndpointType("vmomi", "com.vmware.cis.cs.identity.admin");

   private static final Logger log = LoggerFactory.getLogger(LookupServiceSearch.class);

   private final URI lookupServiceUri;
   private Boolean shouldUseEnvoySidecar = true;

   public LookupServiceSearch(String lookupServiceUrl) {
      this(lookupServiceUrl, false);
   }

   public LookupServiceSearch(String lookupServiceUrl, Boolean shouldUseEnvoySidecar) {
      this.lookupServiceUri = URI.create(lookupServiceUrl);
      if (shouldUseEnvoySidecar != null) {
         this.shouldUseEnvoySidecar = shouldUseEnvoySidecar;
      }
   }

   /**
    * Returns the location of the first available SSO admin endpoint registered
    * in the LS + the server certificate for the endpoint.
    *
    * @throws ServiceRegistryException
    *            In case of unexpected data from the LS or failure responses from
    *            the LS.
    */
   public SimpleEndpoint findSsoAdminEndpoint()
      throws ServiceRegistryException {
      return findFirstServiceByServiceAndEndpointType(SERVICE_TYPE_SSO, ENDPOINT_TYPE_SSO_ADMIN);
   }

   /**
    * Returns the location of the first available SSO STS endpoint registered in
    * the LS + the server certificate for the endpoint.
    *
    * @throws ServiceRegistryException
    *            In case of unexpected data from the LS or failure responses from
    *            the LS.
    */
   public SimpleEndpoint findSsoStsEndpoint()
      throws ServiceRegistryException {
      return findFirstServiceByServiceAndEndpointType(SERVICE_TYPE_SSO, ENDPOINT_TYPE_SSO_STS);
   }

   /**
    * Finds the first service instance in the LS that is returned by
    * {@link #findServiceInfosByServiceAndEndpointType(ServiceType, EndpointType)}
    * and return its first endpoint instance.
    *
    * @param serviceType
    *           The service identifier.
    * @param endpointType
    *           The endpoint identifier.
    *
    * @return the SimpleEndpoint, consisting of endpoint address and server
    *         certificate(s) for the first endpoint in the first service.
    *
    * @throws ServiceRegistryException
    *            In case of unexpected data from the LS or failure responses from
    *            the LS.
    */
   private SimpleEndpoint
   findFirstServiceByServiceAndEndpointType(ServiceType serviceType,
                                            EndpointType endpointType)
      throws ServiceRegistryException {

      List<Info> services =
            findServiceInfosByServiceAndEndpointType(serviceType, endpointType);

      if ((0 != services.size()) &&
          (null != services.get(0).getServiceEndpoints()) &&
          (0 != services.get(0).getServiceEndpoints().length)) {
         Endpoint endpoint = services.get(0).getServiceEndpoints()[0];

         return new SimpleEndpoint(endpoint.url, decodeCertificate(endpoint));
      } else {
         String missingRequiredEndPoint = String
               .format(
                       "Service registry doesn't contain the required '%s' endpoint for service '%s'.",
                       endpointType, serviceType);
         log.error(missingRequiredEndPoint);
         throw new ServiceRegistryException(missingRequiredEndPoint);
      }
   }

   /**
    * Fetches the list of services with their endpoints from the LS that have the
    * specified service and endpoint type.
    *
    * @param serviceType The service identifier.
    * @param endpointType The endpoint identifier.
    *
    * @return the list of service infos, for the specified service and endpoint.
    * Empty if non is present.
    *
    * @throws ServiceRegistryException In case of unexpected data from the LS or
    *            failure responses from the LS.
    */
   private List<Info> findServiceInfosByServiceAndEndpointType(ServiceType serviceType,
                                                               EndpointType endpointType)
         throws ServiceRegistryException {
      Client vmomiClient = null;
      Info[] services = null;
      try {
         log.info("Connecting to LoookupService location at URL = " + this.lookupServiceUri);
         // No thumbprint matches: the LS certificate must chain to the VECS trusted roots.
         ThumbprintVerifier thumbprintVerifier = new NullThumbprintVerifier();
         vmomiClient =
               LookupServiceClientImpl.createVmomiClient(this.lookupServiceUri, SsoAdminClientFactory.ToKeyStore
                     .fromCertificateList(VecsTrustStoreWrapper.TRUSTED_ROOTS.getTrustedCertificates()), thumbprintVerifier);
         ServiceInstance si = vmomiClient.createStub(ServiceInstance.class,
                                                     "ServiceInstance");
         ServiceContent serviceContent = si.retrieveServiceContent();
         ServiceRegistration serviceRegistration =
               vmomiClient.createStub(ServiceRegistration.class,
                                      serviceContent.getServiceRegistration());
         log.debug("Getting endpoints for service type {} and endpoint type {} from Lookup Service URL: {}.",
                   serviceType, endpointType, this.lookupServiceUri);

         services =
               filterServiceInfosForServiceAndEndpointType(serviceRegistration, serviceType, endpointType);
      } catch (URISyntaxException e) {
         String msg = "Failed creating LookupService client. Wrapping and rethrowing...";
         ServiceRegistryException sre = new ServiceRegistryException(msg,e);
         log.error(msg, sre);
         throw sre;
      } catch (InvalidArgument | SecurityError e) {
         log.warn("Could not find services for sevice type " + serviceType + " and endpoint type " + endpointType + " services. Returning empty array, probably this will result in other errors later.", e);
      } finally {
         if (null != vmomiClient) {
            vmomiClient.shutdown();
         }
      }
      if (null == services) {
         log.debug("Found no services fro service type {} and endpoint type {}", serviceType, endpointType);
         services = new Info[0];
      } else {
         log.debug("Found services: '{}'", Arrays.toString(services));
      }
      return Arrays.asList(services);
   }

   private Info[] filterServiceInfosForServiceAndEndpointType(ServiceRegistration serviceRegistration,
                                                              ServiceType serviceType,
                                                              EndpointType endpointType) {
      Filter filter = new Filter();
      filter.setSiteId(serviceRegistration.getSiteId());
      filter.setServiceType(serviceType);
      filter.setEndpointType(endpointType);
      return serviceRegistration.list(filter);
   }

   private List<X509Certificate> decodeCertificate(Endpoint endpoint) {
      List<X509Certificate> empty = Collections.emptyList();
      try {
         return endpoint == null ? empty :
            Collections.singletonList(CertificateUtil.decodeCertificate(endpoint.getSslTrust()[0]));
      } catch (IllegalArgumentException e) {
         log.warn(String.format("Invalid certificate specified for trust anchor in endpoint: %s",
                                endpoint.url.toString()), e);
         return empty;
      }
   }

   static class LookupServiceClientImpl {

      private static final String LOOKUP_SERVICE_BINDINGS_PACKAGE_NAME =
            "com.vmware.vim.binding.lookup";

      private static final VmodlContext vmodlContext =
            VmodlContext.createContext(new String[] { LOOKUP_SERVICE_BINDINGS_PACKAGE_NAME });

      /**
       * Creates a VMOMI client to the LS using the trust store and thumbprint
       * verifier specified by the caller.
       *
       * @param lookupServiceUrl
       *           the URL of the LS to which the client should connect.
       *
       * @param keyStore
       *           the trust store to be used for verifying the LS certificate.
       *
       * @param thumbprintVerifier
       *           the thumprint verifier to be used for verifying the LS
       *           certificate.
       */
      public static Client createVmomiClient(URI lookupServiceUrl, KeyStore keyStore,
                                             ThumbprintVerifier thumbprintVerifier)
         throws URISyntaxException {
         return createLookupServiceVmomiClient(lookupServiceUrl,
                                               createClientConfig(keyStore, thumbprintVerifier));
      }

      private static HttpClientConfiguration createClientConfig(KeyStore trustStore,
                                                                ThumbprintVerifier verifier) {
         HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
         config.getHttpConfiguration().setTrustStore(trustStore);
         config.getHttpConfiguration().setThumbprintVerifier(verifier);
         return config;
      }

      private static Client createLookupServiceVmomiClient(URI url, HttpClientConfiguration config)
            throws URISyntaxException {
         if (url == null || url.toString().equals("")) {
            throw new URISyntaxException("", "LS address is empty");
         }

         if (url.getScheme() == null) {
            throw new URISyntaxException(url.toString(), "Invalid LS address");
         }

         return Client.Factory.createClient(url, version2.class, vmodlContext, config);
      }
   }

   public final class SimpleEndpoint {

      private final URI address;
      private final List<X509Certificate> trustAnchors;

      private SimpleEndpoint(URI address, List<X509Certificate> trustAnchors) {
         log.debug("shouldUseEnvoySidecar: {}", LookupServiceSearch.this.shouldUseEnvoySidecar);
         this.address =
               LookupServiceSearch.this.shouldUseEnvoySidecar
                  ? EnvoyUriConverter.convertToLocalEnvoySidecarUri(address)
                  : address;
         log.debug("SimpleEndpoint address: {}", this.address);
         this.trustAnchors = trustAnchors;
      }

      public URI getAddress() {
         return address;
      }

      public List<X509Certificate> getTrustAnchors() {
         return trustAnchors;
      }
   }
}
