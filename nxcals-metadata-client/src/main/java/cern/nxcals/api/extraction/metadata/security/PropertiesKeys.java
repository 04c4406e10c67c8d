package cern.nxcals.api.extraction.metadata.security;

/**
 * The library's settings, read through ConfigHolder: a system property, else nxcals.properties on the class path.
 */
public enum PropertiesKeys {
    SERVICE_URL_CONFIG("service.url"),
    /**
     * Milliseconds. Neither timeout is read by InternalServiceClientFactory.
     */
    SERVICE_CONNECT_TIMEOUT_CONFIG("service.connect.timeout.ms"),
    SERVICE_READ_TIMEOUT_CONFIG("service.read.timeout.ms"),
    KERBEROS_PRINCIPAL("kerberos.principal"),
    KERBEROS_KEYTAB("kerberos.keytab"),
    /**
     * When set, this is copied to the JVM-wide java.security.krb5.conf property before each keytab
     * login.
     */
    KERBEROS_KRB5_CONF("kerberos.krb5.conf");

    private final String pathInProperties;

    PropertiesKeys(String pathInProperties) {
        this.pathInProperties = pathInProperties;
    }

    public String getPathInProperties() {
        return pathInProperties;
    }
}
