/*
 * Fetches a partition's data processing jobs of one type, returned as the caller's chosen subtype.
 */
package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.common.domain.DataProcessingJob;

import java.util.List;

public interface InternalCompactionService {
    <T extends DataProcessingJob> List<T> getDataProcessJobs( int partitionId, DataProcessingJob.JobType jobType);
}
