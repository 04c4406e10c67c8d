/*
 * Small replacement for cern.accsoft.commons.dbaccess.jdbc (not served by any registry), written
 * for this project with only the members that the importer calls.
 */
package cern.accsoft.commons.dbaccess.jdbc;

/**
 * Connection settings that {@link DataSourceManager} applies to the data source it gives.
 */
public interface DataSourceProperties {

    /**
     * @return the database user, or null to let the driver use its default
     */
    String getUser();

    /**
     * @return the password, or null
     */
    String getPassword();

    /**
     * @return the largest number of pooled connections
     */
    int getMaxPoolSize();
}
