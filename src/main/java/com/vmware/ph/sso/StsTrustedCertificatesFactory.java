package com.vmware.ph.sso;

import com.vmware.ph.ls.LookupServiceSearch;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsTrustedCertificatesFactory {
    private static final Logger log = LoggerFactory.getLogger(StsTrustedCertificatesFactory.class);

    private final LookupServiceUrlProvider lookupServiceUrlProvider;
    /**
     * Defaults to true, and a null constructor argument keeps that default.
     */
    private Boolean shouldUseEnvoySidecar = true;

    public StsTrustedCertificatesFactory(Boolean shouldUseEnvoySidecar) {
       this(new LookupServiceUrlProvider(shouldUseEnvoySidecar), shouldUseEnvoySidecar);
    }

    /**
     * Turns sidecar use off for LookupServiceSearch only. The given provider keeps its own
     * setting.
     */
    public StsTrustedCertificatesFactory(LookupServiceUrlProvider lookupServiceUrlProvider) {
       this(lookupServiceUrlProvider, false);
    }

    private StsTrustedCertificatesFactory(LookupServiceUrlProvider lookupServiceUrlProvider,
            Boolean shouldUseEnvoySidecar) {
        this.lookupServiceUrlProvider = lookupServiceUrlProvider;
        if (shouldUseEnvoySidecar != null) {
            this.shouldUseEnvoySidecar = shouldUseEnvoySidecar;
        }
    }

    /**
     * An instance of the AdminClient is created. This instance is used to communicate with the vmware-stsd
     * in order to retrieve the list of trusted {@link X509Certificate}.
     * The LookupService URL is automatically retrieved through LookupServiceUrlProvider.
     *
     * @return A list of {@link X509Certificate} that are deemed as trusted.
     * @throws ServiceUnavailableException
     *             If the SSO Admin Server (the vmware-stsd) returned an unexpected status code
     *
     */
    public List<X509Certificate> getStsTrustedCertificates() {
        try {
            log.debug("Entering STS Certificate factory getStsTrustedCertificates() method...");

            // Each call rediscovers the lookup service URL and builds a new search and admin
            // client. Nothing is cached here.
            String ls = lookupServiceUrlProvider.getLookupServiceUrl();
            LookupServiceSearch lookupServiceSearch = new LookupServiceSearch(ls, shouldUseEnvoySidecar);

            LookupServiceSearch.SimpleEndpoint endpoint = lookupServiceSearch.findSsoAdminEndpoint();

            AdminClient adminClient = SsoAdminClientFactory.createAdminClient(
                endpoint.getAddress(),
                endpoint.getTrustAnchors());
            ServerConfigurator configurator = adminClient.getServerConfigurator();
            log.debug("Got the ServerConfigurator {}", configurator);

            // Return a copy of the list of trusted certificates.
            return new ArrayList<X509Certificate>(configurator.getTrustedCertificates());

        } catch (UnexpectedStatusCodeException e) {
            // Only UnexpectedStatusCodeException becomes ServiceUnavailableException. Every other
            // failure reaches the caller unchanged.
            throw new ServiceUnavailableException("Could not get Sts Trusted Certificates. There was an error reaching vmware-stsd (SSO, Lookup Service). Make sure that the vmware-stsd is responsible, up and running", e);
        }
    }
}
