package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.net.URI;

import lombok.Data;

/**
 * A queued storage job of the service: the files of one partition to process from the source to
 * the destination folder; the type tells which kind.
 */
@Data
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = CompactionJob.class, name = "COMPACT"),
        @JsonSubTypes.Type(value = RestageJob.class, name = "RESTAGE"),
        @JsonSubTypes.Type(value = MergeCompactionJob.class, name = "MERGE_COMPACT") })
public abstract class DataProcessingJob {
    public enum JobType {
        COMPACT, RESTAGE, MERGE_COMPACT
    }

    private long systemId;
    private long partitionId;
    private URI sourceDir;
    private URI destinationDir;

    @JsonIgnore
    public abstract JobType getType();
}
