/*
 * Unit tests of VariableRegistrationService with mocked variable and entity services and a mocked
 * condition builder. Each name gets its own condition mocks, so stubbing a lookup for one name
 * leaves the lookups for the other name empty. The tests cover updating an existing variable that
 * lacks configs, refusing a variable that has no entity, and refusing a rename onto a name that is
 * already taken.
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
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableRegistrationException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.util.Optional;
import java.util.TreeSet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class VariableRegistrationServiceTest {
    /**
     * The system the service registers under, with system id 1. Its key definitions are empty JSON
     * objects.
     */
    private final SystemSpec system = SystemSpec.builder().id(1).name("SYS").entityKeyDefinitions("{}")
            .partitionKeyDefinitions("{}").timeKeyDefinitions("{}").build();
    private final VariableService variables = mock(VariableService.class);
    private final EntityService entities = mock(EntityService.class);
    private final ConditionBuilder conditions = mock(ConditionBuilder.class);
    private final VariableRegistrationService service = new VariableRegistrationService(system, variables, entities,
            conditions);

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() {
        // one condition per name, so each lookup answers for its own name (empty unless stubbed)
        for (String name : new String[] { "A", "B" }) {
            Condition<Variables> variable = mock(Condition.class);
            Condition<Entities> entity = mock(Condition.class);
            when(conditions.createVariableCondition(name)).thenReturn(variable);
            when(conditions.createEntityCondition(name)).thenReturn(entity);
            when(variables.findOne(variable)).thenReturn(Optional.empty());
            when(entities.findOne(entity)).thenReturn(Optional.empty());
        }
    }

    @Test
    void existingVariableWithoutConfigIsUpdatedWithOneConfigOnTheEntityValue() {
        Entity entity = mock(Entity.class);
        when(entity.getId()).thenReturn(42L);
        // createEntityCondition("A") returns the mock stubbed in setUp, so this restubs the lookup
        // for A only.
        when(entities.findOne(conditions.createEntityCondition("A"))).thenReturn(Optional.of(entity));
        when(variables.findOne(conditions.createVariableCondition("A"))).thenReturn(Optional.of(variable("A")));

        // Unit and description come from the local row, and owner and source stay null.
        service.registerVariable(LocalVariable.builder().name("A").unit("V").description("volts").build());

        ArgumentCaptor<Variable> updated = ArgumentCaptor.forClass(Variable.class);
        // An existing variable is updated in place and never created again.
        verify(variables).update(updated.capture());
        verify(variables, never()).create(any());
        assertThat(updated.getValue().getUnit()).isEqualTo("V");
        // Exactly one config is expected, pointing at entity 42 through its value field.
        assertThat(updated.getValue().getConfigs()).singleElement()
                .satisfies(c -> assertThat(c.getEntityId()).isEqualTo(42L))
                .satisfies(c -> assertThat(c.getFieldName()).isEqualTo("value"));
        // What the mocked update receives does not feed back into the lookup, so verification of A
        // still answers false.
        assertThat(service.verifyRegisteredVariable(LocalVariable.builder().name("A").build())).isFalse();
    }

    @Test
    void variableWithoutEntityIsNotRegistered() {
        // setUp leaves the entity lookup for A empty, so registration throws before any variable
        // is created.
        assertThatThrownBy(() -> service.registerVariable(LocalVariable.builder().name("A").build()))
                .isInstanceOf(VariableRegistrationException.class)
                .hasMessage("The entity for variable A has not been registered");
        verify(variables, never()).create(any());
    }

    @Test
    void renameToAnExistingVariableNameFails() {
        // Both the old and the new name resolve to variables, so the rename has to be refused.
        when(variables.findOne(conditions.createVariableCondition("A"))).thenReturn(Optional.of(variable("A")));
        when(variables.findOne(conditions.createVariableCondition("B"))).thenReturn(Optional.of(variable("B")));

        assertThatThrownBy(() -> service.changeVariable(VariableChange.builder().oldName("A").newName("B").build()))
                .isInstanceOf(RenameVariableException.class)
                .hasMessage("The variable 'B' already exists");
        // The refusal comes before any update reaches the service.
        verify(variables, never()).update(any());
    }

    private Variable variable(String name) {
        // Each call builds a variable with a fresh, empty set of configs.
        return Variable.builder().variableName(name).systemSpec(system).configs(new TreeSet<VariableConfig>()).build();
    }
}
