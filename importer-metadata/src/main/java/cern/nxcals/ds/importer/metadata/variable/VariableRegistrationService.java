/*
 * Keeps named variables and their entities in step with the metadata services. It registers a
 * variable against the entity of the same name, renames an entity and variable pair, and checks
 * whether a variable is already registered. Every lookup goes through getVariableFor or
 * getEntityFor, which turn a name into a query condition and ask the matching service for one
 * result. The fields are set once in the constructor, and no other state is held between calls.
 */
package cern.nxcals.ds.importer.metadata.variable;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.ds.importer.metadata.config.NxcalsBeansConfig;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableRegistrationException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class VariableRegistrationService {

    /**
     * Stamped onto each variable that registerVariable writes; unlike the two services, it is not
     * null-checked when the object is built.
     */
    private final SystemSpec systemSpec;
    private final VariableService variableService;
    private final EntityService entityService;
    private final ConditionBuilder conditionBuilder;

    @Autowired
    public VariableRegistrationService(SystemSpec systemSpec, VariableService variableService, EntityService entityService,
            ConditionBuilder conditionBuilder) {
        this.systemSpec = systemSpec;
        this.variableService = Objects.requireNonNull(variableService);
        this.entityService = Objects.requireNonNull(entityService);
        this.conditionBuilder = conditionBuilder;
    }

    /**
     * Registers the specified {@link LocalVariable} with its registered {@link Entity}.
     */
    public void registerVariable(LocalVariable variable) {
        // A variable counts as registered only when it exists and has at least one config, so one
        // found with null or empty configs is completed by an update rather than skipped or
        // created again.
        Variable foundVariable = getVariableFor(variable.getName()).orElse(null);
        if (foundVariable != null) {
            if (!CollectionUtils.isEmpty(foundVariable.getConfigs())) {
                log.debug("The variable {} is already registered, skipping registration", variable.getName());
                return;
            }
        }
        // The entity is found by the variable's own name; if it is missing, the exception is
        // thrown before anything is written.
        Entity entity = getEntityFor(variable.getName())
                .orElseThrow(() -> new VariableRegistrationException(
                        String.format("The entity for variable %s has not been registered", variable.getName())));

        // A single config ties the variable to the entity's VARIABLE_VALUE field, using the entity
        // id just looked up.
        VariableConfig varConfData = VariableConfig.builder()
                .entityId(entity.getId())
                .fieldName(NxcalsBeansConfig.VARIABLE_VALUE)
                .build();

        SortedSet<VariableConfig> varConfSet = new TreeSet<>();
        varConfSet.add(varConfData);

        // Starting from the found variable's builder keeps its other properties, so the update
        // targets the existing record, while its configs are replaced by the one-element set.
        Variable.Builder builder = foundVariable != null ? foundVariable.toBuilder() : Variable.builder();
        Variable varData = builder.systemSpec(systemSpec)
                .variableName(variable.getName())
                .description(variable.getDescription())
                .unit(variable.getUnit())
                .configs(varConfSet)
                .build();
        if (foundVariable == null) {
            variableService.create(varData);
        } else {
            variableService.update(varData);
        }
    }

    /**
     * The entity is renamed first, and only when no entity already holds the new name. The
     * variable check comes afterwards, so a RenameVariableException can be thrown after the entity
     * has already been renamed.
     */
    public void changeVariable(VariableChange change) {
        Optional<Entity> entityWithNewName = getEntityFor(change.getNewName());
        if (!entityWithNewName.isPresent()) {
            tryToRenameOldEntityFor(change);
        }

        Variable variableWithNewName = getVariableFor(change.getNewName()).orElse(null);
        if (variableWithNewName == null) {
            renameVariable(change);
        } else {
            throw new RenameVariableException(String.format("The variable '%s' already exists", change.getNewName()));
        }
    }

    /**
     * A missing old entity is only logged, so the variable rename in changeVariable still goes
     * ahead.
     */
    private void tryToRenameOldEntityFor(VariableChange change) {
        String name = change.getOldName();
        Entity entity = getEntityFor(name).orElse(null);
        if (entity == null) {
            log.info("No entity found with {} to be changed", name);
            return;
        }

        // The entity's whole key map is replaced by one entry mapping VARIABLE_NAME to the new
        // name, so any other keys are dropped.
        Entity newEntity = entity.toBuilder()
                .entityKeyValues(Collections.singletonMap(NxcalsBeansConfig.VARIABLE_NAME, change.getNewName()))
                .build();

        entityService.updateEntities(Collections.singleton(newEntity));
    }

    private void renameVariable(VariableChange change) {
        String oldName = change.getOldName();
        Variable variable = getVariableFor(oldName).orElse(null);
        if (variable == null) {
            log.debug("No variable found with {} name to be changed", oldName);
            return;
        }
        // The description and unit come from the change, not from the old variable.
        Variable updated = variable.toBuilder()
                .variableName(change.getNewName())
                .description(change.getDescription())
                .unit(change.getUnit())
                .build();
        variableService.update(updated);
    }

    private Optional<Variable> getVariableFor(String name) {
        Condition<Variables> condition = conditionBuilder.createVariableCondition(name);
        return variableService.findOne(condition);
    }

    private Optional<Entity> getEntityFor(String name) {
        Condition<Entities> condition = conditionBuilder.createEntityCondition(name);
        return entityService.findOne(condition);
    }

    /**
     * Uses the same test that registerVariable uses to skip: it returns true only for an existing
     * variable with a non-empty config set.
     */
    public boolean verifyRegisteredVariable(LocalVariable variable) {
        Variable foundVariable = getVariableFor(variable.getName()).orElse(null);
        if (foundVariable != null) {
            if (!CollectionUtils.isEmpty(foundVariable.getConfigs())) {
                return true;
            }
        }
        return false;
    }
}
