package cern.nxcals.ds.importer.common.model;

import cern.cmw.datax.ImmutableData;

import java.util.Collection;

/**
 * A batch converted to the records that are published, one per value.
 */
public class BatchDataX extends BatchData<ImmutableData> {
    /**
     * Null data is rejected by BatchData's constructor.
     */
    public BatchDataX(long id, Collection<ImmutableData> data) {
        super(id, data);
    }
}
