package cern.nxcals.ds.importer.metadata.status.model;

/**
 * Told about each metadata registration cycle: every start is followed by a finish, and the
 * shutdown comes once when the program stops.
 */
public interface ProcessStatusListener {

    /**
     * Called before each cycle, and its onProcessingFinish always follows.
     */
    void onProcessingStart();

    void onProcessingFinish();

    void onShutdown();
}
