/*
 * Each token request takes the subject of the shared KerberosLogin, which may log in or renew
 * first. It then runs the GSS-API calls inside Subject.doAs, so they use that subject's
 * credentials. Nothing is kept between requests except what KerberosLogin holds.
 */
package cern.nxcals.api.extraction.metadata.security.kerberos;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos tokens from the JDK GSS-API: logs in with the principal and keytab (or, with no principal, uses the
 * login of KerberosRelogin) and returns the base64 SPNEGO token for a service such as "HTTP@host".
 */
public class GssKerberosContext implements KerberosContext {
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private final String userPrincipal;
    private final String keytabLocation;
    private final Map<String, Object> loginOptions;

    /**
     * Only stores the settings; no login happens until the first token request.
     */
    public GssKerberosContext(String userPrincipal, String keytabLocation, Map<String, Object> loginOptions) {
        this.userPrincipal = userPrincipal;
        this.keytabLocation = keytabLocation;
        this.loginOptions = loginOptions;
    }

    @Override
    public String requestTokenFor(String servicePrincipalName) {
        try {
            // With a null principal, KerberosLogin.of returns the default login or throws
            // IllegalStateException, which passes through unwrapped.
            Subject subject = KerberosLogin.of(userPrincipal, keytabLocation, loginOptions).getSubject();
            return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                // NT_HOSTBASED_SERVICE takes a name of the form service@host.
                GSSName service = manager.createName(servicePrincipalName, GSSName.NT_HOSTBASED_SERVICE);
                GSSContext context = manager.createContext(service, new Oid(SPNEGO_OID), null,
                        GSSContext.DEFAULT_LIFETIME);
                try {
                    // An empty input token starts context establishment. Only this first token is
                    // produced, and no server reply is processed here.
                    byte[] token = context.initSecContext(new byte[0], 0, 0);
                    return Base64.getEncoder().encodeToString(token);
                } finally {
                    // Disposed in finally, so the context is freed even when initSecContext
                    // throws.
                    context.dispose();
                }
            });
        } catch (LoginException | PrivilegedActionException e) {
            // A GSSException thrown inside the action arrives as a PrivilegedActionException and
            // is wrapped the same way as a login failure.
            throw new IllegalStateException("Cannot get a Kerberos token for " + servicePrincipalName, e);
        }
    }
}
