/*
 * Supplies the token KerberosAwareFeignClient sends in its Negotiate Authorization header.
 */
package cern.nxcals.api.extraction.metadata.security.kerberos;

public interface KerberosContext {
    String requestTokenFor(String servicePrincipalName);
}
