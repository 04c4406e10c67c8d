package cern.nxcals.ds.importer.producer.listener;

import lombok.Value;

/**
 * Which importer instance runs which group.
 */
@Value
public class ProcessInfo {
    /**
     * Value type: equal ids give equal instances, so it can serve as a key.
     */
    int instanceId;
    int groupId;
}
