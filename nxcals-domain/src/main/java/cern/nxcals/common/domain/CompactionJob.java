package cern.nxcals.common.domain;

/**
 * A queued COMPACT job.
 */
public class CompactionJob extends DataProcessingJob {
    @Override
    public JobType getType() {
        // Matches the COMPACT name in DataProcessingJob's JsonSubTypes.
        return JobType.COMPACT;
    }
}
