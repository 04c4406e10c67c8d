package cern.nxcals.ds.importer.metadata.consistency;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Compares the variables registered locally with those of the system in the metadata service.
 */
@Slf4j
@Component
public class MetadataConsistencyChecker {

    private final MetadataDAO metadataDAO;
    private final VariableService variableService;
    private final SystemSpec systemSpec;
    private final MetadataStatsCollector statsCollector;

    public MetadataConsistencyChecker(MetadataDAO metadataDAO, VariableService variableService, SystemSpec systemSpec,
            MetadataStatsCollector statsCollector) {
        this.metadataDAO = metadataDAO;
        this.variableService = variableService;
        this.systemSpec = systemSpec;
        this.statsCollector = statsCollector;
    }

    /**
     * Counts the local variables marked REGISTERED_VARIABLE that the service lacks or holds without
     * any config, reports the count and returns it. The system's variables are read in one call and
     * names are matched ignoring case, as the registration looks them up.
     */
    public int check() {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is. All of the
        // system's variables are loaded at once.
        Set<String> configured = variableService.findAll(Variables.suchThat().systemId().eq(systemSpec.getId()))
                .stream()
                .filter(v -> !v.getConfigs().isEmpty())
                .map(Variable::getVariableName)
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        // A name listed twice locally is counted twice; an empty local list gives 0, which is
        // still reported.
        List<String> inconsistent = metadataDAO.getRegisteredVariables().stream()
                .map(LocalVariable::getName)
                .filter(name -> !configured.contains(name.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        log.debug("Registered variables missing or without config in the metadata service: {}", inconsistent);
        // Reported on every check, a 0 included.
        statsCollector.inconsistentMetadata(inconsistent.size());
        return inconsistent.size();
    }
}
