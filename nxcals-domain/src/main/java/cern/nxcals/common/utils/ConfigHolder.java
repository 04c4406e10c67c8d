/*
 * Looks a setting up in three steps: a JVM system property of the key, else nxcals.properties read
 * once from the class path, else the caller's default; getInt parses that result as a number.
 */
package cern.nxcals.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The library's settings: a system property of the key, else the key in nxcals.properties on the
 * class path, else the caller's default.
 */
public final class ConfigHolder {
    private static final String FILE = "nxcals.properties";
    /**
     * Read once when the class initializes, so later edits to the file are not seen; a read error
     * makes class initialization fail.
     */
    private static final Properties FILE_PROPERTIES = load();

    private ConfigHolder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = ConfigHolder.class.getClassLoader().getResourceAsStream(FILE)) {
            // A missing file is not an error; only system properties and defaults apply then.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + FILE, e);
        }
        return properties;
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, FILE_PROPERTIES.getProperty(key, defaultValue));
    }

    public static int getInt(String key, int defaultValue) {
        String value = getProperty(key, null);
        // Surrounding whitespace is trimmed, so " 8 " gives 8; text that is not an integer throws
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
