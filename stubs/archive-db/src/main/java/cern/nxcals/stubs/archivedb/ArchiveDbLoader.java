/*
 * Archive database stand-in for this project: H2 in Oracle mode behind a JDBC driver wrapper.
 * This class initialises the stand-in's database file.
 */
package cern.nxcals.stubs.archivedb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Empties the H2 database file at the given path (created if missing) and runs the given SQL
 * scripts on it through {@link ArchiveDbDriver}, in order. Statements in a script end with a
 * {@code ;} at the end of a line; lines starting with {@code --} are comments.
 * <p>
 * Usage: {@code ArchiveDbLoader <database path> <script>...}, for example
 * {@code ArchiveDbLoader stubs/run/archive importer-app/src/main/resources/archive-schema.sql
 * stubs/archive-db/sample-data.sql}.
 */
public final class ArchiveDbLoader {

    private ArchiveDbLoader() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: ArchiveDbLoader <database path> <script>...");
            System.exit(2);
        }
        String url = ArchiveDbDriver.PREFIX + "file:" + Paths.get(args[0]).toAbsolutePath().normalize() + ";AUTO_SERVER=TRUE";
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            for (int i = 1; i < args.length; i++) {
                Path script = Paths.get(args[i]);
                int count = 0;
                // Only whole-line -- comments are removed, and a statement ends only at a ; that
                // closes a line.
                for (String sql : Files.readString(script).replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\R|$)")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql.trim());
                        count++;
                    }
                }
                System.out.println("Ran " + count + " statements of " + script);
            }
        }
        System.out.println("Archive database stand-in ready: " + url);
    }
}
