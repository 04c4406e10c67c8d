/*
 * Wires the NXCALS metadata service clients into Spring and resolves the configured system. The
 * Kerberos login starts first, and the system spec is looked up by name only after that. The
 * ConditionBuilder closes over that spec, so every entity, variable and hierarchy query it builds
 * is limited to that system's id.
 */
package cern.nxcals.ds.importer.metadata.config;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.api.security.KerberosRelogin;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class NxcalsBeansConfig {
	/**
	 * Key under which an entity name sits in the entity key-values map; the entity condition below
	 * matches on it.
	 */
	public static final String VARIABLE_NAME = "variable_name";
	public static final String VARIABLE_VALUE = "value";

	/**
	 * Must name an existing NXCALS system, or the systemSpec bean fails at startup.
	 */
	@Value("${nxcals.system.name}")
	public String systemName;

	/**
	 * start runs at bean creation, and systemSpec (the first bean to call the service) depends on
	 * it, so the Kerberos login is in place before any service client bean is used; relogin
	 * defaults to true.
	 */
	@Bean(name = "kerberos", initMethod = "start")
	public KerberosRelogin kerberosRelogin(@Value("${kerberos.principal}") String principal,
			@Value("${kerberos.keytab}") String keytab, @Value("${kerberos.relogin:true}") boolean enableRelogin) {
		return new KerberosRelogin(principal, keytab, enableRelogin);
	}

	@Bean
	public SystemSpecService systemService() {
		return ServiceClientFactory.createSystemSpecService();
	}

	@Bean
	public EntityService entityService() {
		return ServiceClientFactory.createEntityService();
	}

	@Bean
	public VariableService variableService() {
		return ServiceClientFactory.createVariableService();
	}

	@Bean
	public HierarchyService hierarchyService() {
		return ServiceClientFactory.createHierarchyService();
	}

	@Bean
	@DependsOn("kerberos")
	public SystemSpec systemSpec() {
		// Because @Configuration methods are proxied, calling systemService() here returns the
		// container's singleton. A missing system throws and stops context startup rather than
		// leaving a null spec.
		return systemService().findByName(systemName)
				.orElseThrow(() -> new IllegalStateException("NXCALS system " + systemName + " not found"));
	}

	@Bean
	public ConditionBuilder conditionBuilder(SystemSpec systemSpec) {
		return new ConditionBuilder() {
			@Override
			public Condition<Entities> createEntityCondition(String entityName) {
				// Matches entities of this system whose key-values equal a one-entry map of
				// variable_name to the given name; unlike the two conditions below, no
				// case-insensitive flag is set.
				return Entities.suchThat().systemId().eq(systemSpec.getId()).and().keyValues()
						.eq(systemSpec, Collections.singletonMap(VARIABLE_NAME, entityName));
			}

			@Override
			public Condition<Variables> createVariableCondition(String name) {
				// Variable names here and hierarchy paths below match ignoring case, so "ABC" and
				// "abc" find the same record.
				return Variables.suchThat().systemId().eq(systemSpec.getId()).and().variableName().caseInsensitive()
						.eq(name);
			}

			@Override
			public Condition<Hierarchies> createHierarchyCondition(String path) {
				return Hierarchies.suchThat().systemId().eq(systemSpec.getId()).and().path().caseInsensitive().eq(path);
			}
		};
	}

}
