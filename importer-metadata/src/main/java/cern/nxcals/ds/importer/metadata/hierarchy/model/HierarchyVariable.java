package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

/**
 * A link of a variable to a hierarchy node; registered is set once the service holds the variable
 * under that node.
 */
@Data
@Builder
public class HierarchyVariable {

    private Long variableId;
    private String variableName;
    /**
     * Must not be null: ServiceManager groups by it, and grouping rejects null keys.
     */
    private Long hierarchyId;
    private String nodePath;
    private boolean registered;
}
