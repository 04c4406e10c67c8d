/*
 * Each create method builds a fresh Feign client through createClient and wraps it. Systems,
 * entities, variables and hierarchies get a provider; entity resources get a method reference.
 * Settings are read on every call, so a service keeps the address, principal and keytab in force
 * when it was created, and later changes affect only services created afterwards. Nothing is
 * cached between calls.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.extraction.metadata.feign.EntityClient;
import cern.nxcals.api.extraction.metadata.feign.EntityResourceClient;
import cern.nxcals.api.extraction.metadata.feign.FeignBuilderProvider;
import cern.nxcals.api.extraction.metadata.feign.HierarchyClient;
import cern.nxcals.api.extraction.metadata.feign.SystemSpecClient;
import cern.nxcals.api.extraction.metadata.feign.VariableClient;
import cern.nxcals.api.extraction.metadata.security.KerberosAwareFeignClient;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.common.utils.ConfigHolder;
import cern.nxcals.internal.extraction.metadata.InternalEntityResourceService;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;
import cern.nxcals.internal.extraction.metadata.InternalHierarchyService;
import cern.nxcals.internal.extraction.metadata.InternalSystemSpecService;
import cern.nxcals.internal.extraction.metadata.InternalVariableService;

/**
 * Services (and Feign clients) of the metadata service at the address set under service.url, each call carrying a
 * Kerberos token of the principal and keytab set under kerberos.principal and kerberos.keytab (or, when those are
 * not set, of the login made by KerberosRelogin).
 */
public final class InternalServiceClientFactory {

    private InternalServiceClientFactory() {
        // Throwing here also stops instantiation through reflection, not just direct calls.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static InternalSystemSpecService createSystemSpecService() {
        return new SystemSpecProvider(createClient(SystemSpecClient.class));
    }

    public static InternalEntityService createEntityService() {
        return new EntityProvider(createClient(EntityClient.class));
    }

    public static InternalVariableService createVariableService() {
        return new VariableProvider(createClient(VariableClient.class));
    }

    public static InternalHierarchyService createHierarchyService() {
        return new HierarchyProvider(createClient(HierarchyClient.class));
    }

    public static InternalEntityResourceService createEntityResourceService() {
        // The method reference requires InternalEntityResourceService to have a single abstract
        // method whose parameters and result findBy can serve.
        return createClient(EntityResourceClient.class)::findBy;
    }

    /**
     * A Feign client of the given type, built by FeignBuilderProvider and sent through KerberosAwareFeignClient.
     */
    public static <T> T createClient(Class<T> clientType) {
        // A null default makes a missing setting detectable here, so misconfiguration fails when
        // the service is created rather than at its first request.
        String url = ConfigHolder.getProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties(), null);
        if (url == null) {
            throw new IllegalStateException("The metadata service address is not set ("
                    + PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties() + ")");
        }
        // Principal and keytab are passed on as read, which is null when unset. "HTTP" is the
        // service type given to KerberosAwareFeignClient.
        return FeignBuilderProvider.INSTANCE.get().client(KerberosAwareFeignClient.builder()
                .setUserPrincipal(ConfigHolder.getProperty(PropertiesKeys.KERBEROS_PRINCIPAL.getPathInProperties(), null))
                .setKeytabLocation(ConfigHolder.getProperty(PropertiesKeys.KERBEROS_KEYTAB.getPathInProperties(), null))
                .setServiceType("HTTP").build()).target(clientType, url);
    }
}
