/*
 * Small replacement for cern.accsoft.commons.dbaccess.jdbc (not served by any registry), written
 * for this project with only the members that the importer calls.
 */
package cern.accsoft.commons.dbaccess.jdbc;

/**
 * {@link DataSourceProperties} filled through its setters, for example by Spring from the
 * properties {@code user}, {@code password} and {@code max-pool-size} under a prefix.
 */
public class DefaultDataSourceProperties implements DataSourceProperties {
    private String user;
    private String password;
    private int maxPoolSize = 10;

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }
}
