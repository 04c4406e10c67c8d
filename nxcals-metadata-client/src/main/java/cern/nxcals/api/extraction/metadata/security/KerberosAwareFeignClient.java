/*
 * Sends each Feign HTTP request with a Kerberos "Negotiate" Authorization header. For every call,
 * execute builds a service principal from the configured service type and the request URL's host,
 * asks the KerberosContext for a token, and sends a copy of the request with that header through
 * the default Feign client via superExecute. The context and service type are fixed at
 * construction and shared by all requests. The Builder gathers principal, keytab, login options,
 * service type and TLS settings, then creates a client backed by a GssKerberosContext.
 */
package cern.nxcals.api.extraction.metadata.security;

import cern.nxcals.api.extraction.metadata.security.kerberos.GssKerberosContext;
import cern.nxcals.api.extraction.metadata.security.kerberos.KerberosContext;

import com.google.common.base.Preconditions;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosAwareFeignClient extends Client.Default {
    private static final Logger log = LoggerFactory.getLogger(KerberosAwareFeignClient.class);

    /**
     * Source of the token for each request; checked non-null at construction.
     */
    private final KerberosContext kerberosContext;
    /**
     * Prefix of the service principal, joined to the target host with "@".
     */
    private final String serviceType;


    /**
     * Only the Kerberos context and service type are null-checked, and a null one throws
     * NullPointerException here; the TLS socket factory and hostname verifier go to Client.Default
     * unchecked.
     */
    KerberosAwareFeignClient(KerberosContext kerberosContext, String serviceType,
            SSLSocketFactory sslContextFactory, HostnameVerifier hostnameVerifier) {
        super(sslContextFactory, hostnameVerifier);
        this.kerberosContext = Preconditions.checkNotNull(kerberosContext);
        this.serviceType = Preconditions.checkNotNull(serviceType);
    }

    /**
     * Constructor the Builder uses: it wraps the user principal, keytab location and login options
     * in a new GssKerberosContext, then delegates to the constructor above.
     */
    KerberosAwareFeignClient(String userPrincipal, String keytabLocation, Map<String, Object> loginOptions,
            String serviceType, SSLSocketFactory sslContextFactory, HostnameVerifier hostnameVerifier) {
        this(new GssKerberosContext(userPrincipal, keytabLocation, loginOptions), serviceType, sslContextFactory,
                hostnameVerifier);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        //Get host to use it in servicePrincipal
        String servicePrincipal = serviceType + "@" + URI.create(request.url()).getHost();
        String token = kerberosContext.requestTokenFor(servicePrincipal);

        // The request's headers are unmodifiable: a copy of the request is sent with the Authorization
        // header added (replacing any Authorization value already in the headers).
        Map<String, Collection<String>> headers = new HashMap<>(request.headers());
        // Only an entry keyed exactly "Authorization" is replaced, since HashMap matches keys
        // case-sensitively.
        headers.put("Authorization", Collections.singletonList("Negotiate " + token));

        //For unit tests - extract request
        return superExecute(Request.create(request.httpMethod(), request.url(), headers, request.body(),
                request.charset(), request.requestTemplate()), options);
    }

    //For unit tests
    Response superExecute(Request request, Request.Options options) throws IOException {
        // Performs the actual HTTP exchange with the rebuilt request and the caller's options.
        return super.execute(request, options);
    }

    /**
     * Mutable collector whose fields stay null until set; build passes them on unvalidated, so a
     * missing service type fails there with NullPointerException.
     */
    public static class Builder {
        private String keytabLocation = null;
        private String userPrincipal = null;
        private String serviceType = null;
        private Map<String, Object> loginOptions = null;
        private SSLSocketFactory sslContextFactory = null;
        private HostnameVerifier hostnameVerifier = null;

        private Builder() {
        }

        public Builder setKeytabLocation(String keytabLocation) {
            this.keytabLocation = keytabLocation;
            return this;
        }

        public Builder setUserPrincipal(String userPrincipal) {
            this.userPrincipal = userPrincipal;
            return this;
        }

        /**
         * Passing null throws NullPointerException from the HashMap copy; the copy also keeps
         * later changes to the caller's map out of the built client.
         */
        public Builder setLoginOptions(Map<String, Object> loginOptions) {
            //Creates a copy of loginOptions map on builder usage
            this.loginOptions = new HashMap<>(loginOptions);
            return this;
        }

        public Builder setSslContextFactory(SSLSocketFactory sslContextFactory) {
            this.sslContextFactory = sslContextFactory;
            return this;
        }

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder setServiceType(String serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        /**
         * Each call creates a new client with its own GssKerberosContext; the builder can be
         * reused.
         */
        public KerberosAwareFeignClient build() {
            return new KerberosAwareFeignClient(userPrincipal, keytabLocation, loginOptions, serviceType,
                    sslContextFactory, hostnameVerifier);
        }
    }

    /**
     * The only way to obtain a Builder, since its constructor is private.
     */
    public static Builder builder() {
        return new Builder();
    }

}
