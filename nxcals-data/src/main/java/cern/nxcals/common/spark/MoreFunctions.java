package cern.nxcals.common.spark;

import cern.nxcals.api.domain.TimeWindow;

import java.util.Map;
import java.util.Objects;

import org.apache.spark.sql.api.java.UDF3;

/**
 * Functions for Spark columns.
 */
public final class MoreFunctions {

    private MoreFunctions() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * A function of (entity id, timestamp, field name) giving the name in the mappings under that entity id, a time
     * window holding the timestamp (start inclusive, end exclusive) and that field name; null when there is none.
     */
    public static UDF3<Long, Long, String, String> lookupWith(
            Map<Object, Map<TimeWindow, Map<String, String>>> mappings) {
        // Map keys must be Long to match the entity id, since another boxed type is not equal. An
        // unknown entity yields null. When several windows hold the timestamp and name the field,
        // the map's iteration order decides.
        return (entityId, timestamp, fieldName) -> mappings.getOrDefault(entityId, Map.of()).entrySet().stream()
                .filter(e -> e.getKey().getStartTimeNanos() <= timestamp && timestamp < e.getKey().getEndTimeNanos())
                .map(e -> e.getValue().get(fieldName)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
