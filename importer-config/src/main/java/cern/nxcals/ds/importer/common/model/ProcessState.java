package cern.nxcals.ds.importer.common.model;

/**
 * State of a transfer job (nxcals_transfer_job_statuses.state).
 */
public enum ProcessState {
    /**
     * DataTransferTest treats the state returning to SCHEDULED as the end of a run.
     */
    SCHEDULED,
    RUNNING,
    STOPPED
}
