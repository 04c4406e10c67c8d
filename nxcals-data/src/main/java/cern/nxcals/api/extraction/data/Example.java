package cern.nxcals.api.extraction.data;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.data.builders.DataQuery;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Variables;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.TreeSet;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * A short use of the data queries (README.md tells how to run it), after the publishing example: shows the records
 * of the WINCCOA entity EXAMPLE:VOLTAGE of the last hour, points a variable of that name at the entity's value
 * field (unless it exists) and shows them again by variable name.
 */
public final class Example {
    private static final String SYSTEM = "WINCCOA";
    private static final String NAME = "EXAMPLE:VOLTAGE";

    private Example() {
    }

    public static void main(String[] args) {
        // Local Spark with one thread and no UI, bound to the loopback address so it runs on one
        // machine.
        SparkSession spark = SparkSession.builder().master("local[1]").appName("example")
                .config("spark.ui.enabled", false).config("spark.driver.host", "localhost")
                .config("spark.driver.bindAddress", "127.0.0.1").getOrCreate();
        Instant end = Instant.now();
        Instant start = end.minus(Duration.ofHours(1));

        // The entity is matched by its variable_name key over the last hour.
        Dataset<Row> byEntity = DataQuery.builder(spark).byEntities().system(SYSTEM).startTime(start).endTime(end)
                .entity().keyValue("variable_name", NAME).buildDataset();
        byEntity.show(false);

        SystemSpec system = ServiceClientFactory.createSystemSpecService().findByName(SYSTEM).orElseThrow();
        VariableService variables = ServiceClientFactory.createVariableService();
        // Creating the variable only when absent lets the example run again without a duplicate.
        if (variables.findOne(Variables.suchThat().systemId().eq(system.getId()).and().variableName().eq(NAME))
                .isEmpty()) {
            // The entity id comes from the first record, so at least one record of the last hour
            // is needed here.
            long entityId = byEntity.first().getAs("nxcals_entity_id");
            // The variable points at the entity's value field.
            variables.create(Variable.builder().variableName(NAME).systemSpec(system).configs(new TreeSet<>(List.of(
                    VariableConfig.builder().entityId(entityId).fieldName("value").build()))).build());
        }
        DataQuery.builder(spark).byVariables().system(SYSTEM).startTime(start).endTime(end).variable(NAME)
                .buildDataset().show(false);
        spark.stop();
    }
}
