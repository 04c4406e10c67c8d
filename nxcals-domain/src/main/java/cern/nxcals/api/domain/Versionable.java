package cern.nxcals.api.domain;

/**
 * An object whose stored record carries a version, raised on each update.
 */
public interface Versionable {
    long getRecVersion();
}
