package cern.nxcals.api.ingestion;

/**
 * What a successful publication returns.
 */
public interface Result {
}
