package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.common.Schemas;

import java.util.Set;

import lombok.Value;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Which stored rows a dataset takes: those of the given entities of one system, stamped within the time window.
 */
@Value
public class SelectionCriteria {
    SystemSpec systemSpec;
    Set<Long> entityIds;
    TimeWindow timeWindow;

    /**
     * The rows of the entities stamped from the window's start (inclusive) to its end (exclusive).
     */
    Dataset<Row> select(Dataset<Row> rows) {
        Column stamp = rows.col(Schemas.TIMESTAMP.getFieldName());
        // The start is inclusive and the end exclusive. Two windows meeting at one instant, as
        // DataSourceTimeWindow builds them, therefore never yield the same row twice.
        return rows.where(rows.col(Schemas.ENTITY_ID.getFieldName()).isin(entityIds.toArray())
                .and(stamp.geq(timeWindow.getStartTimeNanos())).and(stamp.lt(timeWindow.getEndTimeNanos())));
    }
}
