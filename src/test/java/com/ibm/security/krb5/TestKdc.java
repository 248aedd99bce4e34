package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A real KDC for the tests: Apache Kerby's SimpleKdcServer on 127.0.0.1 with a free
 * TCP port and pre-authentication required, and a krb5.conf naming it, set as the
 * java.security.krb5.conf system property. One KDC serves the whole test run.
 */
public final class TestKdc {

	public static final String REALM = "EXAMPLE.COM";
	public static final String CLIENT = "alice";
	public static final String PASSWORD = "alice-secret";
	public static final String SERVICE = "host/localhost";

	private static TestKdc instance;

	public final File dir;
	public final File krb5Conf;
	/** The keytab of CLIENT and SERVICE, exported by the KDC. */
	public final File keytab;
	public final int port;
	private final SimpleKdcServer kdc;

	private TestKdc() throws Exception {
		dir = Files.createTempDirectory("testkdc").toFile();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("127.0.0.1");
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(port);
		kdc.init();
		kdc.createPrincipal(CLIENT, PASSWORD);
		kdc.createPrincipal(SERVICE + "@" + REALM);
		keytab = new File(dir, "test.keytab");
		kdc.exportPrincipals(keytab);
		kdc.start();
		krb5Conf = new File(dir, "test-krb5.conf");
		Files.writeString(krb5Conf.toPath(), "[libdefaults]\n"
				+ " default_realm = " + REALM + "\n"
				+ " udp_preference_limit = 1\n"
				+ " dns_lookup_kdc = false\n"
				+ " dns_lookup_realm = false\n"
				+ "[realms]\n"
				+ " " + REALM + " = {\n"
				+ "  kdc = 127.0.0.1:" + port + "\n"
				+ " }\n");
		System.setProperty("java.security.krb5.conf", krb5Conf.getAbsolutePath());
	}

	/** Starts the KDC on first use and returns it. */
	public static synchronized TestKdc get() throws Exception {
		if (instance == null) {
			instance = new TestKdc();
		}
		return instance;
	}

	/** The client principal name, with realm. */
	public static String clientName() {
		return CLIENT + "@" + REALM;
	}

	/** The service principal name, with realm. */
	public static String serviceName() {
		return SERVICE + "@" + REALM;
	}

	/**
	 * Runs MIT kinit for CLIENT into the given cache. MIT kinit only sends an encrypted
	 * timestamp when the KDC lists it in its METHOD-DATA, which Kerby does not, so
	 * pre-authentication is off while kinit runs.
	 */
	public synchronized void kinit(File cache) throws Exception {
		kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, false);
		try {
			runTool(PASSWORD + "\n", "kinit", "-c", cache.getAbsolutePath(), clientName());
		} finally {
			kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, true);
		}
	}

	/** Runs an MIT tool (kinit, klist) with this KDC's krb5.conf; returns its output, or throws on failure. */
	public String runTool(String input, String... command) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().put("KRB5_CONFIG", krb5Conf.getAbsolutePath());
		Process p = pb.start();
		if (input != null) {
			p.getOutputStream().write(input.getBytes());
		}
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + " failed: " + out);
		}
		return out;
	}
}
