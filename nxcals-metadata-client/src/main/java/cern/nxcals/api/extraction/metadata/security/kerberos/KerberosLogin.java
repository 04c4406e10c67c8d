package cern.nxcals.api.extraction.metadata.security.kerberos;

import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.common.utils.ConfigHolder;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A keytab login (JAAS Krb5LoginModule configured in code), one per principal and keytab, shared by every user
 * of them. The login is renewed when four fifths of its ticket's lifetime have passed.
 */
public final class KerberosLogin {
    private static final Logger log = LoggerFactory.getLogger(KerberosLogin.class);
    /**
     * Keyed by principal and keytab. Options count only on the first request for a key, and later
     * calls with other options get the existing login.
     */
    private static final Map<String, KerberosLogin> LOGINS = new ConcurrentHashMap<>();
    /**
     * volatile, so a default set by one thread is seen by others without locking.
     */
    private static volatile KerberosLogin defaultLogin;

    private final String principal;
    private final String keytab;
    private final Map<String, Object> options;
    /**
     * subject and renewAt are read and written only in synchronized methods.
     */
    private Subject subject;
    private Instant renewAt;

    private KerberosLogin(String principal, String keytab, Map<String, Object> options) {
        this.principal = principal;
        this.keytab = keytab;
        // Copied, so later changes to the caller's map do not reach the login.
        this.options = options == null ? new HashMap<>() : new HashMap<>(options);
    }

    /**
     * The login for this principal and keytab; with no principal, the one last made the default (by KerberosRelogin).
     */
    public static KerberosLogin of(String principal, String keytab, Map<String, Object> options) {
        // With no principal, the keytab and options are ignored.
        if (principal == null) {
            KerberosLogin login = defaultLogin;
            if (login == null) {
                throw new IllegalStateException("No Kerberos principal set (" + PropertiesKeys.KERBEROS_PRINCIPAL
                        .getPathInProperties() + ") and no KerberosRelogin started");
            }
            return login;
        }
        return LOGINS.computeIfAbsent(principal + '\n' + keytab, k -> new KerberosLogin(principal, keytab, options));
    }

    public static void setDefault(KerberosLogin login) {
        defaultLogin = login;
    }

    /**
     * The logged in subject, logging in first when there is no login yet or it is due for renewal.
     */
    public synchronized Subject getSubject() throws LoginException {
        // !isBefore makes renewal due at exactly renewAt too.
        if (subject == null || !Instant.now().isBefore(renewAt)) {
            login();
        }
        return subject;
    }

    /**
     * Null until the first login.
     */
    public synchronized Instant getRenewAt() {
        return renewAt;
    }

    /**
     * Logs in from the keytab now, replacing the current login.
     */
    public synchronized void login() throws LoginException {
        String krb5Conf = ConfigHolder.getProperty(PropertiesKeys.KERBEROS_KRB5_CONF.getPathInProperties(), null);
        if (krb5Conf != null) {
            // This is JVM-wide and affects every Kerberos use in the process.
            System.setProperty("java.security.krb5.conf", krb5Conf);
        }
        LoginContext context = new LoginContext("keytab-login", new Subject(), null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, Object> moduleOptions = new HashMap<>();
                moduleOptions.put("principal", principal);
                moduleOptions.put("keyTab", keytab);
                moduleOptions.put("useKeyTab", "true");
                moduleOptions.put("storeKey", "true");
                moduleOptions.put("doNotPrompt", "true");
                // Makes the module reread krb5.conf, so a path changed between logins takes
                // effect.
                moduleOptions.put("refreshKrb5Config", "true");
                // Caller options come last, so they override any value above, for example
                // useKeyTab.
                moduleOptions.putAll(options);
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, moduleOptions) };
            }
        });
        // A failed login throws before the fields below change, so the previous subject and
        // renewAt stay in place.
        context.login();
        subject = context.getSubject();
        // a login without a ticket (a service's, with isInitiator false) is renewed daily
        renewAt = subject.getPrivateCredentials(KerberosTicket.class).stream().findFirst().map(ticket -> {
            long start = ticket.getStartTime().getTime();
            // Example: a ticket valid from 0 h to 10 h renews at 8 h. Multiplying before dividing
            // keeps full millisecond precision.
            return Instant.ofEpochMilli(start + (ticket.getEndTime().getTime() - start) * 4 / 5);
        }).orElse(Instant.now().plus(Duration.ofDays(1)));
        log.info("Kerberos login of {} from {}, renewal at {}", principal, keytab, renewAt);
    }
}
