/*
 * Part of the metadata service stand-in written for this project: systems, schemas and queued storage jobs.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.common.domain.DataProcessingJob;
import cern.nxcals.common.web.Endpoints;

import java.util.Map;

public class SystemEndpoints implements Router.Endpoint {
    private final MetadataStore store;

    public SystemEndpoints(MetadataStore store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.on("POST", Endpoints.SYSTEMS_FIND_ALL, call -> RsqlFilter.filter(store.getSystems(), call.body(), Map.of()))
                .on("POST", Endpoints.SCHEMAS_FIND_ALL, call -> RsqlFilter.filter(store.getSchemas(), call.body(), Map.of()))
                // an array keeps the element type, so that each job is written with its type id
                .on("GET", Endpoints.COMPACTION_JOBS, call -> store.takeJobs(DataProcessingJob.JobType.valueOf(
                        call.param("jobType")), (int) call.longParam("maxJobs")).toArray(new DataProcessingJob[0]));
    }
}
