package cern.nxcals.ds.importer.app.dao;

/**
 * Which importer node transfers which group.
 */
public interface GroupToNodeConnectionDAO {
    /**
     * Records this node (host and importer instance) as the one that transfers the group, from now on.
     */
    void updateNodeConnection(int groupId);
}
