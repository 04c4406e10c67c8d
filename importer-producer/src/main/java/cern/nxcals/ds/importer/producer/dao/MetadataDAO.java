package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.time.Instant;
import java.util.Collection;

/**
 * The transfer state of a group's variables.
 */
public interface MetadataDAO {
    /**
     * One metadata per data table and checked stamp of the group's unlocked variables.
     */
    Collection<Metadata> getMetadata(int groupId);

    int getPendingVariableChanges(int groupId);

    int getPendingVariableRegistrations(int groupId);

    /**
     * Locks the variables whose renames wait for the published stamps.
     */
    void lockVariablesForChangesIfNeeded(Metadata md, PublicationStatus status);

    /**
     * Called by the producer with metadata that already has the current time as its checked stamp.
     */
    void resetNullCheckedStamps(Metadata md);

    /**
     * Locks the variable named by the metadata's lock reason; returns the metadata locked at the given stamp.
     */
    Metadata lockMetadata(Metadata md, Instant at);

    /**
     * Returns a count for the group.
     */
    int getLockedMetadata(int groupId);
}
