/*
 * Declares no methods, so implementers have nothing to provide.
 */
package cern.nxcals.api.extraction.metadata;

public interface EntitySchemaService {
}
