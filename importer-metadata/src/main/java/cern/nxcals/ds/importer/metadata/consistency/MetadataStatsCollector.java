/*
 * Publishes six metadata-consistency counts as Micrometer gauges. The constructor registers each
 * gauge on its own AtomicInteger and keeps those integers in MetadataMetrics. The public setters
 * then overwrite a gauge's current value, so readers see the count last reported, not a running
 * total.
 */
package cern.nxcals.ds.importer.metadata.consistency;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

import org.springframework.stereotype.Component;

@Component
public class MetadataStatsCollector {
	private static final String INCONSISTENT_METADATA = "winccoa.metadata.inconsistent";
	private static final String VARIABLE_REGISTRATION_ERRORS = "winccoa.metadata.variable.registration.error";
	private static final String VARIABLE_MISCONFIGURED_ERRORS = "winccoa.metadata.variable.misconfigured.error";
	private static final String HIERARCHY_REGISTRATION_ERRORS = "winccoa.metadata.hierarchy.registration.error";
	private static final String HIERARCHY_VARIABLE_REGISTRATION_ERRORS = "winccoa.metadata.hierarchy.variable.registration.error";
	private static final String METADATA_PROCESS_GENERAL_ERROR = "winccoa.metadata.process.general.error";
	private final MetadataMetrics commonMetrics;

	public MetadataStatsCollector(MeterRegistry registry) {
		// gauge returns the same AtomicInteger it was given, and the registry holds it only
		// weakly. Storing it in commonMetrics is what keeps the gauge reporting instead of going
		// to NaN after garbage collection.
		AtomicInteger inconsistentMetadata = registry.gauge(INCONSISTENT_METADATA, new AtomicInteger(),
				AtomicInteger::get);
		AtomicInteger variableRegistrationErrors = registry.gauge(VARIABLE_REGISTRATION_ERRORS, new AtomicInteger(),
				AtomicInteger::get);
		AtomicInteger variableMisconfiguredErrors = registry.gauge(VARIABLE_MISCONFIGURED_ERRORS, new AtomicInteger(),
				AtomicInteger::get);
		AtomicInteger hierarchyRegistrationErrors = registry.gauge(HIERARCHY_REGISTRATION_ERRORS, new AtomicInteger(),
				AtomicInteger::get);
		AtomicInteger hierarchyVariableRegistrationErrors = registry.gauge(HIERARCHY_VARIABLE_REGISTRATION_ERRORS,
				new AtomicInteger(), AtomicInteger::get);
		AtomicInteger processGeneralError = registry.gauge(METADATA_PROCESS_GENERAL_ERROR, new AtomicInteger(),
				AtomicInteger::get);

		commonMetrics = new MetadataMetrics(inconsistentMetadata, variableRegistrationErrors,
				variableMisconfiguredErrors, hierarchyRegistrationErrors, hierarchyVariableRegistrationErrors,
				processGeneralError);
	}

	/**
	 * Sets rather than adds: calling with 3 and then 1 leaves the gauge at 1, so callers pass the
	 * full count from each check.
	 */
	public void inconsistentMetadata(int num) {
		commonMetrics.getInconsistentMetadata().set(num);
	}

	public void variableRegistrationErrors(int num) {
		commonMetrics.getVariableRegistrationErrors().set(num);
	}

	public void misconfiguredVariables(int num) {
		commonMetrics.getVariableMisconfiguredErrors().set(num);
	}

	public void hierarchyRegistrationErrors(int num) {
		commonMetrics.getHierarchyRegistrationErrors().set(num);
	}

	public void hierarchyVariableRegistrationErrors(int num) {
		commonMetrics.getHierarchyVariableRegistrationErrors().set(num);
	}

	/**
	 * Like the other setters, passing zero clears the reported value rather than leaving the last
	 * count.
	 */
	public void processGeneralError(int num) {
		commonMetrics.getProcessGeneralError().set(num);
	}

	/**
	 * Lombok generates the constructor in field order and the getters the setters use. The
	 * argument order in the constructor call above must match these fields, or counts land on the
	 * wrong gauge.
	 */
	@Data
	private static final class MetadataMetrics {
		private final AtomicInteger inconsistentMetadata;
		private final AtomicInteger variableRegistrationErrors;
		private final AtomicInteger variableMisconfiguredErrors;
		private final AtomicInteger hierarchyRegistrationErrors;
		private final AtomicInteger hierarchyVariableRegistrationErrors;
		private final AtomicInteger processGeneralError;
	}
}
