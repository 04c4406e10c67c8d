package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.ProcessState;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * A group's transfer job row (nxcals_transfer_job_statuses); the run duration is in seconds.
 */
@Data
@Builder
public class ProcessStatus {
    private int jobId;
    private int groupId;
    private String hostname;
    private String enabled;
    private ProcessState state;
    /**
     * Seconds with a millisecond fraction, for example 2.345, as the listener sets it.
     */
    private double lastRunDuration;
    private Instant lastStartUtcStamp;
    private Instant nextStartUtcStamp;
}
