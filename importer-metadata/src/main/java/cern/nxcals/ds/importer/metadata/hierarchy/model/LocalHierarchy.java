/*
 * Lombok-built mutable record of a local hierarchy node; registered is set to true once the node
 * exists remotely.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LocalHierarchy {

    private Long id;
    private String name;
    private String parentNodePath;
    private String description;
    private String childNodePath;
    private boolean registered;
}
