/*
 * Stand-in for the maker's lookup service bindings: in-process objects that the lookup service
 * stand-in (com.vmware.vim.vmomi.client.Client) serves.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The registered services of one site. */
public class ServiceRegistration {

   private final String siteId;
   private final Info[] services;

   public ServiceRegistration(String siteId, Info[] services) {
      this.siteId = siteId;
      this.services = services;
   }

   public String getSiteId() {
      return siteId;
   }

   /** The services of the filter's service type, each with only the endpoints of its endpoint type. */
   public Info[] list(Filter filter) {
      List<Info> found = new ArrayList<>();
      for (Info service : services) {
         // Site, service type and endpoint type must each be set and equal; an unset one matches
         // nothing here, and a matching service with no endpoint of that type still comes back,
         // with an empty endpoint array.
         if (service.serviceType.equals(filter.serviceType) && siteId.equals(filter.siteId)) {
            Endpoint[] endpoints = Arrays.stream(service.serviceEndpoints)
                  .filter(e -> e.endpointType.equals(filter.endpointType)).toArray(Endpoint[]::new);
            found.add(new Info(service.serviceType, endpoints));
         }
      }
      return found.toArray(new Info[0]);
   }

   public record ServiceType(String product, String type) {
   }

   public record EndpointType(String protocol, String type) {
   }

   public static class Endpoint {
      public final URI url;
      private final EndpointType endpointType;
      private final String[] sslTrust;

      public Endpoint(URI url, EndpointType endpointType, String[] sslTrust) {
         this.url = url;
         this.endpointType = endpointType;
         this.sslTrust = sslTrust;
      }

      /** The endpoint's certificates, Base64-encoded DER. */
      public String[] getSslTrust() {
         return sslTrust;
      }

      @Override
      public String toString() {
         return endpointType + " at " + url;
      }
   }

   public static class Info {
      private final ServiceType serviceType;
      private final Endpoint[] serviceEndpoints;

      public Info(ServiceType serviceType, Endpoint[] serviceEndpoints) {
         this.serviceType = serviceType;
         this.serviceEndpoints = serviceEndpoints;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }

      @Override
      public String toString() {
         return serviceType + " " + Arrays.toString(serviceEndpoints);
      }
   }

   public static class Filter {
      private String siteId;
      private ServiceType serviceType;
      private EndpointType endpointType;

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }
   }
}
