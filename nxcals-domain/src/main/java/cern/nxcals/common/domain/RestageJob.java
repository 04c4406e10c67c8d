package cern.nxcals.common.domain;

/**
 * A queued RESTAGE job.
 */
public class RestageJob extends DataProcessingJob {
    @Override
    public JobType getType() {
        // Matches the RESTAGE name in DataProcessingJob's JsonSubTypes.
        return JobType.RESTAGE;
    }
}
