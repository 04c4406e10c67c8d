package cern.nxcals.common.config;

import java.util.Arrays;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

/**
 * The SparkSession of an application: every property whose name starts with "spark." (such as spark.master,
 * spark.app.name or spark.hadoop.*) is handed to Spark; the master defaults to local[*].
 */
@Configuration
public class SparkContext {
    private static final String SPARK_PREFIX = "spark.";

    /**
     * Spring stops the session when the context closes.
     */
    @Bean(destroyMethod = "stop")
    public SparkSession sparkSession(ConfigurableEnvironment environment) {
        // Defaults are set first, so spark.master or spark.app.name properties override them.
        SparkConf conf = new SparkConf().setMaster("local[*]").setAppName("nxcals");
        // Only enumerable sources can list their names. A name found in several sources is set
        // once, with the value of highest precedence.
        environment.getPropertySources().stream()
                .filter(EnumerablePropertySource.class::isInstance)
                .flatMap(source -> Arrays.stream(((EnumerablePropertySource<?>) source).getPropertyNames()))
                .filter(name -> name.startsWith(SPARK_PREFIX)).distinct()
                .forEach(name -> conf.set(name, environment.getProperty(name)));
        return SparkSession.builder().config(conf).getOrCreate();
    }
}
