/*
 * The Kerberos KDC stand-in for this project: an Apache Kerby SimpleKdcServer on 127.0.0.1 (TCP only)
 * with one user principal and the HTTP/localhost service principal, their keytabs and a krb5.conf
 * written into a given folder. stubs/start runs it through main(); tests start it in-process through start(..).
 */
package cern.nxcals.stubs.kdc;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

public final class StubKdc implements AutoCloseable {
    private static final String REALM = "EXAMPLE.COM";
    private static final String HOST = "127.0.0.1";
    private static final String USER_PRINCIPAL = "nxcals-user@" + REALM;
    private static final String SERVICE_PRINCIPAL = "HTTP/localhost@" + REALM;

    private final SimpleKdcServer kdc;
    private final int port;
    private final Path krb5Conf;
    private final Path userKeytab;
    private final Path serviceKeytab;

    private StubKdc(SimpleKdcServer kdc, int port, Path dir) {
        this.kdc = kdc;
        this.port = port;
        this.krb5Conf = dir.resolve("krb5.conf");
        this.userKeytab = dir.resolve("nxcals-user.keytab");
        this.serviceKeytab = dir.resolve("HTTP-localhost.keytab");
    }

    /** Starts a KDC on a free port, writing krb5.conf and the keytabs into dir; sets java.security.krb5.conf. */
    public static StubKdc start(Path dir) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            port = socket.getLocalPort();
        }
        return start(dir, port);
    }

    /** Starts a KDC on the given TCP port, writing krb5.conf and the keytabs into dir; sets java.security.krb5.conf. */
    public static StubKdc start(Path dir, int port) throws IOException {
        Files.createDirectories(dir);
        try {
            SimpleKdcServer server = new SimpleKdcServer();
            StubKdc stub = new StubKdc(server, port, dir.toAbsolutePath());
            server.setWorkDir(dir.toFile());
            server.setKdcRealm(REALM);
            server.setKdcHost(HOST);
            // A usual KDC also answers on UDP, but this one listens on TCP only. The
            // udp_preference_limit = 1 written below makes Kerberos clients use TCP from their
            // first request.
            server.setAllowUdp(false);
            server.setKdcTcpPort(port);
            server.getKdcConfig().setBoolean(KdcConfigKey.KRB_DEBUG, false);
            server.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, "aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96");
            server.init(); // writes Kerby's own krb5.conf, replaced below
            server.createPrincipals(USER_PRINCIPAL, SERVICE_PRINCIPAL);
            Files.deleteIfExists(stub.userKeytab);
            Files.deleteIfExists(stub.serviceKeytab);
            server.exportPrincipal(USER_PRINCIPAL, stub.userKeytab.toFile());
            server.exportPrincipal(SERVICE_PRINCIPAL, stub.serviceKeytab.toFile());
            Files.writeString(stub.krb5Conf, String.join("\n",
                    "[libdefaults]",
                    "    default_realm = " + REALM,
                    "    udp_preference_limit = 1",
                    "    dns_lookup_kdc = false",
                    "    dns_lookup_realm = false",
                    "    dns_canonicalize_hostname = false",
                    "    rdns = false",
                    "    ticket_lifetime = 24h",
                    "",
                    "[realms]",
                    "    " + REALM + " = {",
                    "        kdc = " + HOST + ":" + port,
                    "    }",
                    "",
                    "[domain_realm]",
                    "    localhost = " + REALM,
                    ""));
            System.setProperty("java.security.krb5.conf", stub.krb5Conf.toString());
            server.start(); // last: once the port listens, the files are there
            return stub;
        } catch (KrbException e) {
            throw new IOException("Cannot start the KDC stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return port;
    }

    public String getUserPrincipal() {
        return USER_PRINCIPAL;
    }

    public String getServicePrincipal() {
        return SERVICE_PRINCIPAL;
    }

    public Path getUserKeytab() {
        return userKeytab;
    }

    public Path getServiceKeytab() {
        return serviceKeytab;
    }

    public Path getKrb5Conf() {
        return krb5Conf;
    }

    @Override
    public void close() {
        try {
            kdc.stop();
        } catch (KrbException e) {
            throw new IllegalStateException("Cannot stop the KDC stand-in", e);
        }
    }

    /** Arguments: folder [port]. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubKdc <folder> [port]");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        StubKdc kdc = args.length > 1 ? start(dir, Integer.parseInt(args[1])) : start(dir);
        Runtime.getRuntime().addShutdownHook(new Thread(kdc::close));
        System.out.println("KDC stand-in on " + HOST + ":" + kdc.getPort() + " (TCP), realm " + REALM);
        System.out.println("krb5.conf: " + kdc.getKrb5Conf());
        System.out.println(kdc.getUserPrincipal() + " keytab: " + kdc.getUserKeytab());
        System.out.println(kdc.getServicePrincipal() + " keytab: " + kdc.getServiceKeytab());
        new CountDownLatch(1).await();
    }
}
