/*
 * Holds a column projection together with the resources and selection criteria that a
 * DatasetCreator turns into one Dataset; @Data supplies getters, equals and hashCode over all
 * three fields.
 */
package cern.nxcals.api.extraction.data.spark;

import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * Class containing the necessary information to create datasets from columns, query criteria, and select criteria
 */
@Data
class DatasetCriteria<T> {

    private final List<ColumnMapping> projection;
    private final T resources;
    private final SelectionCriteria selectionCriteria;

    public DatasetCriteria(List<ColumnMapping> projection, T resources, SelectionCriteria selectionCriteria) {
        this.projection = projection;
        this.resources = resources;
        this.selectionCriteria = selectionCriteria;
    }

    /**
     * Only the projection is checked for null, while resources and selection criteria are left
     * null. The public constructor checks none of the three.
     */
    public static <T> DatasetCriteria<T> ofProjection(List<ColumnMapping> projection) {
        Objects.requireNonNull(projection, "Column mappings cannot be null!");
        return new DatasetCriteria<>(projection, null, null);
    }
}
