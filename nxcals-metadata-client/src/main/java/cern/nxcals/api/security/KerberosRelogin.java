/*
 * Logs the process in from a keytab through KerberosLogin and makes that login the process
 * default. With relogin on, it keeps the login fresh on one background thread. Each successful
 * login schedules the next one at the login's renewal instant, and each failure schedules a retry
 * one minute later. The chain starts only when start is called.
 */
package cern.nxcals.api.security;

import cern.nxcals.api.extraction.metadata.security.kerberos.KerberosLogin;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the process in from a keytab (the login that the service clients use when no principal is configured
 * for them) and, with relogin on, renews the login before its ticket ends.
 */
public class KerberosRelogin {
    private static final Logger log = LoggerFactory.getLogger(KerberosRelogin.class);
    private static final Duration RETRY = Duration.ofMinutes(1);

    private final KerberosLogin login;
    private final boolean relogin;
    /**
     * A daemon thread, so pending renewals never keep the JVM alive. With a single thread, renew
     * calls run one after another and never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "kerberos-relogin");
        thread.setDaemon(true);
        return thread;
    });

    public KerberosRelogin(String principal, String keytab, boolean relogin) {
        this.login = KerberosLogin.of(principal, keytab, Collections.emptyMap());
        this.relogin = relogin;
    }

    public void start() throws LoginException {
        login.login();
        KerberosLogin.setDefault(login);
        if (relogin) {
            scheduleRenewal();
        }
    }

    private void scheduleRenewal() {
        // The delay is clamped at zero. A renewal instant two seconds in the past would give -2000
        // ms, and it becomes an immediate renewal instead.
        long delay = Math.max(0, Duration.between(Instant.now(), login.getRenewAt()).toMillis());
        scheduler.schedule(this::renew, delay, TimeUnit.MILLISECONDS);
    }

    private void renew() {
        try {
            login.login();
            scheduleRenewal();
        } catch (LoginException | RuntimeException e) {
            log.warn("Kerberos relogin failed, retrying in {}", RETRY, e);
            scheduler.schedule(this::renew, RETRY.toMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
