/*
 * System lookups through SystemSpecClient, with findOne and findAll inherited from
 * AbstractProvider.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.feign.SystemSpecClient;
import cern.nxcals.api.extraction.metadata.queries.SystemSpecs;
import cern.nxcals.internal.extraction.metadata.InternalSystemSpecService;

import java.util.Optional;

class SystemSpecProvider extends AbstractProvider<SystemSpec, SystemSpecs, SystemSpecClient>
        implements InternalSystemSpecService {
    SystemSpecProvider(SystemSpecClient client) {
        super(client);
    }

    @Override
    public Optional<SystemSpec> findByName(String name) {
        // An exact, case-sensitive name match. It returns an empty Optional when no system has the
        // name and throws IllegalStateException when several do.
        return findOne(SystemSpecs.suchThat().name().eq(name));
    }
}
