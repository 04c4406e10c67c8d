package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;

/**
 * A queued storage job of the service for one partition; the type tells which kind.
 */
@Data
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = CompactionJob.class, name = "COMPACT"),
        @JsonSubTypes.Type(value = RestageJob.class, name = "RESTAGE"),
        @JsonSubTypes.Type(value = MergeCompactionJob.class, name = "MERGE_COMPACT") })
public abstract class DataProcessingJob {
    // A new type also needs a subclass and a JsonSubTypes entry, or its JSON cannot be read.
    public enum JobType {
        COMPACT, RESTAGE, MERGE_COMPACT
    }

    private long partitionId;

    // Ignored so the type is not written a second time beside the "type" property that
    // JsonTypeInfo writes.
    @JsonIgnore
    public abstract JobType getType();
}
