package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.VariableStatus;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * It aggregates variable details.
 * Encapsulates a list of {@link VariableValue} objects that represent the
 * values of this variable. Equality is based on the variable id only.
 */
@Data
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class VariableData {
    /**
     * Only the id takes part in equals and hashCode, so two instances with different names,
     * statuses or values still compare equal and collapse in a set.
     */
    @EqualsAndHashCode.Include
    private final long variableId;
    @NonNull private final String name;
    @NonNull private final String group;
    @NonNull private final VariableStatus status;
    @NonNull private final List<VariableValue> values;
    private boolean locked;
    private Instant obsoleteSince;
}
