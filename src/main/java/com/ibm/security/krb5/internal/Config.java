package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration read from the krb5.conf file.
 */
public class Config {

	private static Config instance;

	/** the file read, or null */
	private final String path;
	/** the values by "section|key" or "section|subsection|key" */
	private final Map<String, List<String>> values = new HashMap<>();

	/** The configuration of the file named by java.security.krb5.conf, re-read when the property changes. */
	public static synchronized Config getInstance() throws KrbException {
		String p = System.getProperty("java.security.krb5.conf");
		if (instance == null || (p == null ? instance.path != null : !p.equals(instance.path))) {
			instance = new Config(p);
		}
		return instance;
	}

	private Config(String path) throws KrbException {
		this.path = path;
		if (path == null || !new File(path).isFile()) {
			return;
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(path).toPath());
		} catch (IOException e) {
			KrbException ke = new KrbException(60, e.getMessage(), true);
			ke.initCause(e);
			throw ke;
		}
		Deque<String> prefix = new ArrayDeque<>();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				prefix.clear();
				prefix.push(line.substring(1, line.length() - 1).trim() + "|");
			} else if (line.startsWith("}")) {
				if (prefix.size() > 1) {
					prefix.pop();
				}
			} else if (line.indexOf('=') > 0 && !prefix.isEmpty()) {
				int eq = line.indexOf('=');
				String key = prefix.peek() + line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if (value.equals("{")) {
					prefix.push(key + "|");
				} else {
					values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
				}
			}
		}
	}

	/** The first value of a [libdefaults] key, or null. */
	private String get(String key) {
		List<String> v = values.get("libdefaults|" + key);
		return v == null ? null : v.get(0);
	}

	public String getDefaultRealm() throws KrbException {
		String realm = get("default_realm");
		if (realm == null) {
			throw new RealmException(601, "No default realm configured");
		}
		return realm;
	}

	/** !noaddresses; no addresses by default. */
	public boolean useAddresses() {
		String v = get("noaddresses");
		return v != null && !(v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1"));
	}

	/** The etypes configured under the given name in [libdefaults], or null when none are. */
	public int[] getDefaultEtypes(String name) {
		String v = get(name);
		if (v == null) {
			return null;
		}
		List<Integer> list = new ArrayList<>();
		for (String s : v.split("[\\s,]+")) {
			int e;
			switch (s.toLowerCase()) {
			case "aes256-cts-hmac-sha1-96": case "aes256-cts":
				e = 18;
				break;
			case "aes128-cts-hmac-sha1-96": case "aes128-cts":
				e = 17;
				break;
			case "des3-cbc-sha1":
				e = 16;
				break;
			case "rc4-hmac": case "arcfour-hmac":
				e = 23;
				break;
			default:
				e = s.matches("\\d+") ? Integer.parseInt(s) : -1;
			}
			if (e >= 0 && !list.contains(e)) {
				list.add(e);
			}
		}
		return list.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The KDCs "host[:port]" of a realm from [realms]; empty when none. */
	public List<String> getKdcList(String realm) {
		List<String> v = values.get("realms|" + realm + "|kdc");
		return v == null ? new ArrayList<>() : v;
	}

	/** udp_preference_limit: requests longer than this go by TCP (default 1465). */
	public int getUdpPreferenceLimit() {
		String v = get("udp_preference_limit");
		return v == null ? 1465 : Integer.parseInt(v);
	}
}
