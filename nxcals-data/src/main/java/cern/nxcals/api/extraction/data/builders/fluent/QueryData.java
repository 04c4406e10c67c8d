/*
 * Collects the state of one fluent query as the stage classes call its package-private methods:
 * system, time window, variable names, entity key-value sets and field aliases. Key-values go into
 * a pending entity builder, and closeEntity moves that entity into the entity list. buildDataset
 * closes the last entity, validates, fetches entity resources for the criteria and passes them
 * with this object to a dataset service for the session. Not thread-safe: one instance serves one
 * query chain.
 */
package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.api.extraction.data.spark.DatasetService;
import cern.nxcals.api.extraction.data.spark.DatasetServiceFactory;
import cern.nxcals.api.extraction.data.spark.ResourcesAndQuery;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.common.domain.EntityKeyValue;
import cern.nxcals.common.domain.EntityKeyValues;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Class containing the data common to all types of queries available.
 */
@ToString
@EqualsAndHashCode
@NotThreadSafe
public class QueryData {

    @VisibleForTesting
    static final String DEVICE_KEY = "device";
    @VisibleForTesting
    static final String PROPERTY_KEY = "property";

    @Getter
    private String system;

    @Getter
    private Instant startTime;

    @Getter
    private Instant endTime;

    @Getter
    private final SparkSession session;

    /**
     * Holds the key-values of the entity being defined now; each closeEntity builds it and swaps
     * in a fresh builder.
     */
    @Getter
    private EntityKeyValues.Builder ongoingEntityBuilder = EntityKeyValues.builder();

    /**
     * Maps each variable name to whether it is matched as a like pattern (true) or exactly
     * (false).
     */
    @Getter
    private final Map<String, Boolean> variables = new HashMap<>();

    @Getter
    private final List<EntityKeyValues> entities = new ArrayList<>(10);

    /**
     * Keyed by field name with the alias as value, so a field listed under two aliases keeps the
     * last alias added.
     */
    @Getter
    private final Map<String, String> aliases = new HashMap<>();

    void setVariableKey(String key, boolean enableWildcard) {
        Objects.requireNonNull(key, "Variable key cannot be null!");
        // The first registration wins: variable("X") followed by variableLike("X") leaves "X"
        // mapped to false.
        if (!variables.containsKey(key)) { //one cannot change whether it is a like statement inside a given query
            variables.put(key, enableWildcard);
        }
    }

    void setSystem(String system) {
        this.system = Objects.requireNonNull(system, "System cannot be null!");
    }

    void setStartTime(Instant startTime) {
        this.startTime = Objects.requireNonNull(startTime, "StartTime cannot be null!");
    }

    void setEndTime(Instant endTime) {
        this.endTime = Objects.requireNonNull(endTime, "EndTime cannot be null!");
    }

    /**
     * addDevice and addProperty delegate here with the fixed keys "device" and "property".
     */
    void addToEntity(@NonNull String key, @NonNull Object value, boolean wildcard) {
        ongoingEntityBuilder.keyValue(EntityKeyValue.builder().key(key).value(value).wildcard(wildcard).build());
    }

    void addDevice(String device, boolean wildcard) {
        addToEntity(DEVICE_KEY, device, wildcard);
    }

    void addProperty(String property, boolean wildcard) {
        addToEntity(PROPERTY_KEY, property, wildcard);
    }

    void closeEntity() {
        EntityKeyValues entityKeyValues = ongoingEntityBuilder.build();
        // Empty entities are dropped, so calling entity() twice in a row, or buildDataset right
        // after entity(), adds no blank entity.
        if (!entityKeyValues.isEmpty()) {
            entities.add(entityKeyValues);
        }
        ongoingEntityBuilder = EntityKeyValues.builder();
    }

    void addAlias(String alias, List<String> fields) {
        Objects.requireNonNull(alias, "Field cannot be null!");
        Objects.requireNonNull(fields, "Aliases cannot be null");
        // All checks run before the loop, so a list containing null leaves the alias map
        // unchanged.
        Preconditions.checkArgument(fields.stream().noneMatch(Objects::isNull), "Alias cannot be null");

        // Example: addAlias("x", ["a", "b"]) stores a->x and b->x.
        for (String field : fields) {
            aliases.put(field, alias);
        }
    }

    public boolean isVariableSearch() {
        return !variables.isEmpty();
    }

    public TimeWindow getTimeWindow() {
        return TimeWindow.between(startTime, endTime);
    }

    private QueryDataCriteria toQueryDataCriteria() {
        return QueryDataCriteria.builder().
                systemName(system).
                variables(variables).
                entities(entities).
                timeWindow(getTimeWindow()).build();
    }

    Dataset<Row> buildDataset() {
        // Closing first ensures the entity defined just before buildDataset is counted by validate
        // and sent in the criteria.
        closeEntity();
        validate();
        Collection<EntityResource> resources = InternalServiceClientFactory.createEntityResourceService().findBy(toQueryDataCriteria());
        DatasetService accessService = DatasetServiceFactory.createDataAccessService(session);
        return accessService.createDataset(new ResourcesAndQuery(resources, this));
    }

    private void validate() {
        Objects.requireNonNull(session, "Spark session must not be null");
        Objects.requireNonNull(system, "System cannot be null!");
        Objects.requireNonNull(startTime, "StartTime cannot be null!");
        Objects.requireNonNull(endTime, "EndTime cannot be null!");

        // A query needs at least one closed entity or one variable; otherwise this throws
        // IllegalArgumentException.
        Preconditions.checkArgument(!entities.isEmpty() || !ExtractionUtils.isMapEmpty(variables),
                "Please define some entities or variables to query data for");
    }
    
    /**
     * A null session is accepted here and only rejected by validate when the dataset is built.
     */
    public QueryData(SparkSession session) {
        this.session = session;
    }
}
