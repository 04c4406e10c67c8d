/*
 * Provides the hierarchy query service's beans: a hierarchy metadata client, the SystemSpec looked
 * up by the nxcals.system.name property, and a fixed thread pool sized by query.threads.
 */
package cern.nxcals.ds.importer.hierarchy.query;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The metadata look-ups and the executor that the variable data queries run on.
 */
@Configuration
public class QueryConfig {

    @Bean
    public HierarchyService hierarchyService() {
        return ServiceClientFactory.createHierarchyService();
    }

    @Bean
    public SystemSpec systemSpec(@Value("${nxcals.system.name}") String systemName) {
        // Startup fails with IllegalStateException when no system has the configured name, so the
        // context never holds an empty SystemSpec.
        return ServiceClientFactory.createSystemSpecService().findByName(systemName)
                .orElseThrow(() -> new IllegalStateException("System " + systemName + " not found"));
    }

    /**
     * Spring calls shutdown when the context closes, which lets queued queries finish while
     * refusing new ones.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService queryExecutors(@Value("${query.threads}") int threads) {
        return Executors.newFixedThreadPool(threads);
    }
}
