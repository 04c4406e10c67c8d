/*
 * Resolves a hierarchy node for the configured system, builds one NXCALS data query per matching
 * variable attached to it, runs those queries concurrently on the injected executor and flattens
 * every returned row into ResultData objects. getVariableData does the lookup and builds the
 * tasks, queryData submits the batch and waits, and getResultData collects each finished Dataset
 * and converts its columns. All tasks share one time window, and a missing hierarchy or no
 * matching variable yields an empty list without running any query.
 */
package cern.nxcals.ds.importer.hierarchy.query.rest;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.data.builders.DataQuery;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VariableDataService {
    private static final Logger log = LoggerFactory.getLogger(VariableDataService.class);

    private final SparkSession sparkSession;
    private final HierarchyService hierarchyService;
    private final ExecutorService queryExecutors;
    /**
     * Scopes both steps: its id filters the hierarchy lookup and its name selects the system for
     * every data query.
     */
    private final SystemSpec systemSpec;

    /**
     * Renders timestamps in the JVM's default time zone with a 24-hour clock and milliseconds,
     * e.g. 05/03/2021 14:30:00:123, unlike the 12-hour input format the controller accepts.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss:SSS")
            .withZone(ZoneId.systemDefault());

    @Autowired
    public VariableDataService(final SparkSession sparkSession, final HierarchyService hierarchyService,
                               final ExecutorService queryExecutors, final SystemSpec systemSpec) {
        this.sparkSession = sparkSession;
        this.hierarchyService = hierarchyService;
        this.queryExecutors = queryExecutors;
        this.systemSpec = systemSpec;
    }

    public List<ResultData> getVariableData(String hierarchy, String variableName, final Date fromDate, final Date toDate) {

        // The node is looked up by both the configured system id and the exact path, so the same
        // path under another system is not found.
        Hierarchy node = hierarchyService.findOne(Hierarchies.suchThat().systemId().eq(systemSpec.getId())
                .and().path().eq(hierarchy)).orElse(null);

        if (node == null) {
            log.warn("No hierarchy can be found for {}", hierarchy);
            return new ArrayList<>();
        }

        Instant startTime = fromDate.toInstant();
        // if no toDate is supplied, just use +1 minute from startTime
        Instant endTime = toDate == null ? startTime.plusSeconds(60) : toDate.toInstant();

        // Get variables
        List<Callable<Dataset<Row>>> tasks = new ArrayList<>(); // All tasks

        // Each matching variable gets its own task, and the lambdas capture startTime and endTime
        // so every query covers the same window, e.g. from 10:00:00 with no toDate up to 10:01:00.
        for (final Variable variableData : hierarchyService.getVariables(node.getId())) {

            // A null or empty variableName keeps every variable of the node; otherwise only an
            // exact, case-sensitive name match is queried.
            if (StringUtils.isEmpty(variableName) || variableData.getVariableName().equals(variableName)) {
                log.info("Adding variables to query: {}", variableData.getVariableName());

                // task to query all the data
                tasks.add(() -> DataQuery.builder(sparkSession) // use NXCALS data query builder
                        .byVariables()
                        .system(systemSpec.getName()) // select the configured system
                        .startTime(startTime) // in the fluent style
                        .endTime(endTime)
                        .variable(variableData.getVariableName())
                        .buildDataset());
            }
        }

        // Run the query
        return queryData(tasks);
    }

    private List<ResultData> queryData(List<Callable<Dataset<Row>>> tasks) {
        List<ResultData> resultData = new ArrayList<>();
        if (!tasks.isEmpty()) {
            try {
                // invokeAll blocks until every task finishes and returns futures in task order, so
                // rows come out grouped per variable in the order the hierarchy listed them.
                List<Future<Dataset<Row>>> results = queryExecutors.invokeAll(tasks);

                for (Future<Dataset<Row>> result : results) {
                    resultData.addAll(getResultData(result));
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can see it; the request then gets an
                // empty list.
                Thread.currentThread().interrupt();
            }
        }
        return resultData;
    }

    /**
     * Waits for one query, collects all its rows into memory and maps the nxcals_* columns onto
     * one ResultData per row; a failed or interrupted query is rethrown as IllegalStateException,
     * which aborts the whole request.
     */
    private List<ResultData> getResultData(Future<Dataset<Row>> result) {
        List<ResultData> resultData = new ArrayList<>();
        try {
            for (Row row : result.get().collectAsList()) {

                ResultData data = new ResultData();
                data.setEntityId(row.getLong(row.fieldIndex("nxcals_entity_id")));

                // nxcals_timestamp is treated as nanoseconds since the epoch and divided down to
                // milliseconds, e.g. 1600000000123456789 becomes 1600000000123, so sub-millisecond
                // digits are dropped.
                String date = DATE_TIME_FORMATTER.format((Instant.ofEpochMilli(row.getLong(row.fieldIndex("nxcals_timestamp")) / 1000000L)));
                data.setTimestamp(date);
                data.setValue(row.getDouble(row.fieldIndex("nxcals_value")));
                data.setName(row.getString(row.fieldIndex("nxcals_variable_name")));
                resultData.add(data);
            }
            return resultData;
        } catch (InterruptedException e) {
            log.trace("Interrupted exception waiting for results: ", e);
            Thread.currentThread().interrupt();
            //Throw a runtime exception here
            throw new IllegalStateException(e.getMessage(), e);
        } catch (ExecutionException e) {
            log.trace("Execution exception waiting for results: ", e);
            //Throw a runtime exception here
            throw new IllegalStateException(e.getMessage(), e);
        }
    }


}
