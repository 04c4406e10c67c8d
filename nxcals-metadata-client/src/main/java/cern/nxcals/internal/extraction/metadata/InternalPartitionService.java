/*
 * Extends PartitionService with creating and updating a partition, each returning the resulting
 * Partition.
 */
package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.extraction.metadata.PartitionService;

public interface InternalPartitionService extends PartitionService {

    Partition create( Partition partition );

    Partition update( Partition partition );
}
