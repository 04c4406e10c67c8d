/*
 * Feign interface that fetches pending jobs from the compaction service. All three methods call
 * the same GET endpoint, and only the jobType query value differs; it decides which job type the
 * JSON list is decoded into.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.common.domain.CompactionJob;
import cern.nxcals.common.domain.MergeCompactionJob;
import cern.nxcals.common.domain.RestageJob;

import feign.Param;
import feign.RequestLine;

import java.util.List;

public interface CompactionClient {
    /**
     * maxJobs goes straight into the query string. If the builder uses decode404, a 404 decodes to
     * an empty list instead of failing.
     */
    @RequestLine("GET /compaction/jobs?maxJobs={maxJobs}&jobType=COMPACT")
    List<CompactionJob> getCompactionJobs(@Param("maxJobs") int maxJobs);

    @RequestLine("GET /compaction/jobs?maxJobs={maxJobs}&jobType=RESTAGE")
    List<RestageJob> getRestageJobs(@Param("maxJobs") int maxJobs);

    @RequestLine("GET /compaction/jobs?maxJobs={maxJobs}&jobType=MERGE_COMPACT")
    List<MergeCompactionJob> getMergeCompactionJobs(@Param("maxJobs") int maxJobs);
    
}
