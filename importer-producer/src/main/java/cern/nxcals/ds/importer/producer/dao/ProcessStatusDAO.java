package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.ProcessStatus;

/**
 * The transfer job row of a group.
 */
public interface ProcessStatusDAO {
    /**
     * The group's row, created when there is none.
     */
    ProcessStatus getProcessStatus(int instanceId, int groupId);

    void updateProcessStatus(ProcessStatus processStatus);
}
