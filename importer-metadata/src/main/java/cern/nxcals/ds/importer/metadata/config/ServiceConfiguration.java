/*
 * Defines the executors that run metadata work and sets the naming style of the JMX metrics.
 */
package cern.nxcals.ds.importer.metadata.config;

import cern.nxcals.ds.importer.common.Utils;

import io.micrometer.core.instrument.config.NamingConvention;
import io.micrometer.jmx.JmxMeterRegistry;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceConfiguration {

	@Value("${metadata.processing.threads.count:10}")
	private int numberOfThreads;

	@Bean(destroyMethod = "shutdown")
	public ScheduledExecutorService metadataExecutor() {
		// A single thread runs the scheduled updates one after another, so two runs never overlap.
		return Executors.newSingleThreadScheduledExecutor(Utils.createThreadFactory("metadata-updater-%d"));
	}

	@Bean(destroyMethod = "shutdown")
	public ExecutorService workerExecutor() {
		// Core and max size are equal, so the pool stays at the configured count (default 10) and
		// the two-minute keep-alive never applies. Once 100000 tasks are queued, further submits
		// are rejected under the default abort policy.
		return new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 2, TimeUnit.MINUTES,
				new ArrayBlockingQueue<>(100000), Utils.createThreadFactory("metadata-worker-%d"));
	}

	@Bean
	MeterRegistryCustomizer<JmxMeterRegistry> jmxMetricsNamingConvention() {
		// Dotted meter names are turned into underscore-separated names for JMX.
		return registry -> registry.config().namingConvention(NamingConvention.snakeCase);
	}

}
