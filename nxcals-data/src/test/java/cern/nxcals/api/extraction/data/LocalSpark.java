/*
 * Holds one local Spark session, built when the class is first loaded and shared by the tests; the
 * class cannot be instantiated.
 */
package cern.nxcals.api.extraction.data;

import org.apache.spark.sql.SparkSession;

/**
 * The one local Spark session of the tests.
 */
public final class LocalSpark {
    /**
     * One thread and one shuffle partition keep runs small; the UI and code generation are off.
     */
    public static final SparkSession SESSION = SparkSession.builder().master("local[1]").appName("test")
            .config("spark.ui.enabled", false).config("spark.driver.host", "localhost")
            .config("spark.driver.bindAddress", "127.0.0.1").config("spark.sql.shuffle.partitions", 1)
            .config("spark.sql.codegen.wholeStage", false).config("spark.sql.codegen.factoryMode", "NO_CODEGEN")
            .getOrCreate();

    private LocalSpark() {
    }
}
