/*
 * Archive database stand-in for this project: H2 in Oracle mode behind a JDBC driver wrapper.
 * This class is the JDBC driver, registered through META-INF/services/java.sql.Driver.
 */
package cern.nxcals.stubs.archivedb;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Driver for URLs {@code jdbc:archivedb:<H2 database URL without jdbc:h2:>}, for example
 * {@code jdbc:archivedb:file:./stubs/run/archive;AUTO_SERVER=TRUE}. It opens the H2 database in
 * Oracle mode and gives a connection that runs the archive database's Oracle SQL (see
 * {@link OracleSql} and {@link DataGetProcedure}). Without a user name it connects as {@code sa}.
 * An H2 server started for AUTO_SERVER listens on 127.0.0.1 unless {@code h2.bindAddress} is set.
 */
public final class ArchiveDbDriver implements Driver {
    public static final String PREFIX = "jdbc:archivedb:";
    private static final String[] H2_SETTINGS = {"MODE=Oracle", "DEFAULT_NULL_ORDERING=HIGH", "NON_KEYWORDS=VALUE"};

    static {
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
        try {
            DriverManager.registerDriver(new ArchiveDbDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        StringBuilder h2Url = new StringBuilder("jdbc:h2:").append(url.substring(PREFIX.length()));
        for (String setting : H2_SETTINGS) {
            String key = ";" + setting.substring(0, setting.indexOf('=') + 1);
            // Unlike H2's own driver, three settings are added unless the URL already names them,
            // in any case: with ;mode=Regular, MODE=Oracle is not added.
            if (!h2Url.toString().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT))) {
                h2Url.append(';').append(setting);
            }
        }
        Properties properties = new Properties();
        if (info != null) {
            properties.putAll(info);
        }
        if (properties.getProperty("user", "").isEmpty()) {
            properties.setProperty("user", "sa");
        }
        properties.putIfAbsent("password", "");
        return ArchiveDbConnection.wrap(new org.h2.Driver().connect(h2Url.toString(), properties));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
