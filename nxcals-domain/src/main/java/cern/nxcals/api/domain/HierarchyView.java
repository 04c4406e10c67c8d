package cern.nxcals.api.domain;

/**
 * What a hierarchy node reads from its parent and children.
 */
public interface HierarchyView extends Identifiable {
    /**
     * Jackson reads this type as Hierarchy, through the mix-in in GlobalObjectMapperProvider.
     */
    String getNodePath();

    int getLevel();
}
