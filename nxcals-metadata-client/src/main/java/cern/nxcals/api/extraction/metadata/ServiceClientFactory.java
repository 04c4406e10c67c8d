/*
 * Each method returns the matching InternalServiceClientFactory service typed as its public
 * interface, so callers see only the public methods unless they cast. Every call builds a new
 * client and reads the settings afresh. The entity resource service has no public counterpart
 * here.
 */
package cern.nxcals.api.extraction.metadata;

/**
 * The public metadata services; see InternalServiceClientFactory for the settings they read.
 */
public final class ServiceClientFactory {

    private ServiceClientFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static SystemSpecService createSystemSpecService() {
        return InternalServiceClientFactory.createSystemSpecService();
    }

    public static EntityService createEntityService() {
        return InternalServiceClientFactory.createEntityService();
    }

    public static VariableService createVariableService() {
        return InternalServiceClientFactory.createVariableService();
    }

    public static HierarchyService createHierarchyService() {
        return InternalServiceClientFactory.createHierarchyService();
    }
}
