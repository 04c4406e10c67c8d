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
 * tnsnames.ora-style file.
 * <p>
 * File format: entries {@code NAME = value}, where the value runs until the next entry and may
 * span several lines; {@code #} starts a comment. Names are matched case-insensitively. A value
 * that starts with {@code jdbc:} is used as the JDBC URL as it is, for example the archive
 * database stand-in:
 * <pre>
 * ARCHIVE_DB = jdbc:archivedb:file:./stubs/run/archive;AUTO_SERVER=TRUE
 * </pre>
 * Any other value is an Oracle connect descriptor, used as {@code jdbc:oracle:thin:@value}:
 * <pre>
 * ARCHIVE_DB = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = db-host)(PORT = 1521))
 *                (CONNECT_DATA = (SERVICE_NAME = archive)))
 * </pre>
 * User, password and pool size come from the {@link DataSourceProperties}.
 */
public class DataSourceManager {

    private static final Pattern ENTRY_START = Pattern.compile("^\\s*([A-Za-z][\\w.$-]*)\\s*=(.*)$");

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
        String address = readEntries().get(identifier.name().toUpperCase(Locale.ROOT));
        if (address == null || address.isEmpty()) {
            throw new SQLException(String.format("No entry %s in %s", identifier.name(), tnsnamesOra.getDescription()));
        }
        HikariConfig config = new HikariConfig();
        config.setPoolName(identifier.name());
        config.setJdbcUrl(address.startsWith("jdbc:") ? address : "jdbc:oracle:thin:@" + address.replaceAll("\\s+", ""));
        config.setUsername(properties.getUser());
        config.setPassword(properties.getPassword());
        config.setMaximumPoolSize(properties.getMaxPoolSize());
        return new HikariDataSource(config);
    }

    /**
     * Reads the file into entry name (upper case) to value; a new entry starts on a line with
     * {@code NAME =} outside any parentheses of the previous value.
     */
    private Map<String, String> readEntries() throws SQLException {
        String text;
        try (InputStream in = tnsnamesOra.getInputStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read " + tnsnamesOra.getDescription(), e);
        }
        Map<String, String> entries = new HashMap<>();
        String name = null;
        StringBuilder value = new StringBuilder();
        int depth = 0;
        for (String line : text.split("\\R")) {
            int comment = line.indexOf('#');
            line = comment >= 0 ? line.substring(0, comment) : line;
            Matcher m = ENTRY_START.matcher(line);
            if (depth == 0 && m.matches()) {
                put(entries, name, value);
                name = m.group(1);
                value.setLength(0);
                line = m.group(2);
            }
            value.append(' ').append(line.trim());
            depth += count(line, '(') - count(line, ')');
        }
        put(entries, name, value);
        return entries;
    }

    private static void put(Map<String, String> entries, String name, StringBuilder value) {
        if (name != null) {
            entries.put(name.toUpperCase(Locale.ROOT), value.toString().trim());
        }
    }

    private static int count(String s, char c) {
        return (int) s.chars().filter(ch -> ch == c).count();
    }
}
