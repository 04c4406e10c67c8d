/*
 * Small replacement for cern.accsoft.commons.dbaccess.jdbc (not served by any registry), written
 * for this project with only the members that the importer calls.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.core.io.Resource;

/**
 * Gives a pooled {@link DataSource} for a {@link DataSourceIdentifier}, looked up by its name in a
 * tnsnames.ora-style file: one entry {@code NAME = jdbc-url} a line, {@code #} starts a comment,
 * names match case-insensitively. For example, the archive database stand-in:
 * <pre>
 * ARCHIVE_DB = jdbc:archivedb:file:./stubs/run/archive;AUTO_SERVER=TRUE
 * </pre>
 * User, password and pool size come from the {@link DataSourceProperties}.
 */
public class DataSourceManager {

    /**
     * Unlike an Oracle tnsnames.ora, whose entries are parenthesised connect descriptors that may
     * span lines, an entry here is one line holding a JDBC URL; other lines are skipped.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*([A-Za-z][\\w.$-]*)\\s*=\\s*(\\S+)\\s*$");

    /**
     * The databases that can be asked for; the name of a constant is the entry name in the file.
     */
    public enum DataSourceIdentifier {
        ARCHIVE_DB
    }

    private final Resource tnsnamesOra;

    public DataSourceManager(Resource tnsnamesOra) {
        this.tnsnamesOra = tnsnamesOra;
    }

    public DataSource getDataSourceFor(DataSourceIdentifier identifier, DataSourceProperties properties)
            throws SQLException {
        String url = readEntries().get(identifier.name().toUpperCase(Locale.ROOT));
        if (url == null) {
            throw new SQLException(String.format("No entry %s in %s", identifier.name(), tnsnamesOra.getDescription()));
        }
        HikariConfig config = new HikariConfig();
        config.setPoolName(identifier.name());
        config.setJdbcUrl(url);
        config.setUsername(properties.getUser());
        config.setPassword(properties.getPassword());
        config.setMaximumPoolSize(properties.getMaxPoolSize());
        return new HikariDataSource(config);
    }

    /**
     * Reads the file into entry name (upper case) to JDBC URL.
     */
    private Map<String, String> readEntries() throws SQLException {
        Map<String, String> entries = new HashMap<>();
        try (InputStream in = tnsnamesOra.getInputStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                Matcher m = ENTRY.matcher(line.replaceFirst("#.*", ""));
                if (m.matches()) {
                    entries.put(m.group(1).toUpperCase(Locale.ROOT), m.group(2));
                }
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + tnsnamesOra.getDescription(), e);
        }
        return entries;
    }
}
