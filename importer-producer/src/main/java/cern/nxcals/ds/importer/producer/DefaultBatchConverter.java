/*
 * Flattens a batch of variable data into one ImmutableData record per value, each carrying the
 * variable name, group, nanosecond timestamp and value, and keeps the batch id so the publication
 * result can be matched back to its batch.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.utils.TimeUtils;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

class DefaultBatchConverter implements BatchConverter<VariableData, ImmutableData> {
    /**
     * Holds no state, so one shared instance serves every read loop.
     */
    static final DefaultBatchConverter INSTANCE = new DefaultBatchConverter();
    @VisibleForTesting
    static final String VARIABLE_NAME = "variable_name";
    static final String GROUP = "application_arcgroup";
    static final String TIMESTAMP = "timestamp";
    static final String VALUE = "value";
    /**
     * Name and group repeat in every record; a variable with three values yields three records.
     */
    private static final Function<VariableData, List<ImmutableData>> DATA_MAPPER = vd -> {
        List<ImmutableData> ret = new LinkedList<>();
        for (VariableValue v : vd.getValues()) {
            DataBuilder builder = ImmutableData.builder();
            builder.add(VARIABLE_NAME, vd.getName());
            builder.add(GROUP, vd.getGroup());
            builder.add(TIMESTAMP, TimeUtils.getNanosFromInstant(v.getStamp()));
            builder.add(VALUE, v.getValue());
            ret.add(builder.build());
        }
        return ret;
    };

    @Override
    public BatchDataX apply(BatchData<VariableData> batchData) {
        // Records keep batch order, variable by variable, values in their given order.
        Collection<ImmutableData> data = new ArrayList<>();
        for (VariableData vd : batchData.getData()) {
            data.addAll(DATA_MAPPER.apply(vd));
        }
        return new BatchDataX(batchData.getId(), data);
    }
}
