/*
 * A partition job of type MERGE_COMPACT, the name Jackson reads it by.
 */
package cern.nxcals.common.domain;

/**
 * A queued MERGE_COMPACT job.
 */
public class MergeCompactionJob extends DataProcessingJob {
    @Override
    public JobType getType() {
        return JobType.MERGE_COMPACT;
    }
}
