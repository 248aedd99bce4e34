/*
 * File-backed credential cache. The static openers resolve a path, either the canonicalized caller
 * path or defaultCachePath, refuse missing files and fill the cache through the inherited load.
 * The creators write a principal-only file at version 0x503 and read it back the same way. These
 * factories report failure as null rather than throwing. Once loaded, addCredential merges entries
 * by service name and realm, lookups scan the in-memory vector, write rewrites the whole file, and
 * destroy clears state and may delete the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/* 
*基于文件的凭证缓存：
*>>>打开默认路径或指定路径的缓存文件并读取其中的凭据。
*>>>在默认路径或指定路径创建新的缓存文件。
*>>>添加、查找凭据，以及把凭据写回缓存文件。
*/
public class FileCredentialCache extends CredentialCache implements CredentialStore {
	// 经过编码的字符串，在类加载时解码
	private static final String[] strings = decodeAll(new String[] { "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "" });

	/**
	 * Same positional XOR scheme as the base class, with a different set of five masks.
	 */
	private static String[] decodeAll(String[] encoded) {
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
					case 0:
						mask = 54;
						break;
					case 1:
						mask = 124;
						break;
					case 2:
						mask = 81;
						break;
					case 3:
						mask = 59;
						break;
					default:
						mask = 58;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			encoded[i] = new String(chars).intern();
		}
		return encoded;
	}

	public FileCredentialCache() {

		super();
	}
	
	/**
	*打开已有的缓存文件；路径为空时使用默认路径。
	*文件不存在或读取失败时返回null。
    */
	
	public static FileCredentialCache openCache(PrincipalName principal, String path) {
		String[] stringsLocal = strings;
		FileCredentialCache fcc = null;

		try {
			fcc = new FileCredentialCache();

			// A null path selects defaultCachePath; otherwise canonicalizePath returns null when
			// neither the file nor its parent directory exists.
			if (path == null) {
				fcc.cachePath = defaultCachePath();
				if (Krb5Debug.on(Krb5Debug.CCACHE)) {
					new Krb5Debug(stringsLocal[1] + Thread.currentThread().getName() + stringsLocal[2])
							.out(Krb5Debug.CCACHE, stringsLocal[3] + fcc.cachePath);
				}
			} else {
				/* Try user specified path */
				fcc.cachePath = canonicalizePath(path);
			}

			try {
				if (fcc.cachePath != null) {
					File f = new File(fcc.cachePath);
					// A missing file returns null before any stream is opened, so opening never
					// creates a file.
					if (!f.exists()) {
						return null;
					}
				} else
					return null;

				// Setting principal before load turns on load's match check, so a file for another
				// principal fails with an exception, and this method returns null.
				if (principal != null)
					fcc.principal = principal;

				CcacheReader reader = new CcacheReader(new FileInputStream(fcc.cachePath));
				try {
					fcc.load(reader);
				} finally {
					reader.close();
				}

			} catch (IOException e) {
				if (Krb5Debug.on(Krb5Debug.CCACHE)) {
					System.out.println(e);
				}
				return null;
			}
		}
      
		catch (KrbException e) {
			if (Krb5Debug.on(Krb5Debug.CCACHE)) {
				System.out.println(e);
			}
			return null;
		}
		return fcc;
	}
	/**
	*打开默认路径的缓存文件
    */
	public static FileCredentialCache openDefaultCache() {

		return openCache(null, null);
	}
	
	
	/**
	*在指定路径创建新的缓存文件，失败时返回null。
    */
	
	static FileCredentialCache createCache(PrincipalName principal, String path) {

		FileCredentialCache fcc = null;
		try {

			fcc = new FileCredentialCache();
			fcc.cachePath = canonicalizePath(path);

			// canonicalizePath yields null when the parent directory is missing, so no file is
			// attempted.
			if (fcc.cachePath == null)
				return null;

			fcc.initialize(principal, fcc.cachePath);
		} catch (IOException e) {
			return null;
		} catch (KrbException e) {
			return null;
		}

		return fcc;
	}
	/**
	*在默认路径创建新的缓存文件，失败时返回null。
    */
	static FileCredentialCache createDefaultCache(PrincipalName principal) {

		FileCredentialCache fcc = null;
		try {

			fcc = new FileCredentialCache();
			fcc.cachePath = defaultCachePath();
			fcc.initialize(principal, fcc.cachePath);
		} catch (IOException e) {
			return null;
		} catch (KrbException e) {
			return null;
		}

		return fcc;
	}
	
	
	boolean exists(String path) {

		if (new File(path).exists())
			return true;

		return false;
	}

    /**
    *写入只含主体的新缓存文件，然后重新读取它
    */
	synchronized void initialize(PrincipalName principal, String path) throws IOException, KrbException {

		// Forcing version 0x503 means no header is written, and none is expected when the file is
		// read back.
		this.principal = principal;
		version = 0x503;

		// FileOutputStream truncates an existing file, so any credentials already at the path are
		// discarded.
		CcacheWriter writer = new CcacheWriter(new FileOutputStream(path), this.version);

		try {
			writer.writePrincipal(this.principal);
		} finally {
			writer.close();
		}

		// Reading the new file back runs load, which checks the written principal against
		// this.principal and leaves the credential list empty.
		CcacheReader reader = new CcacheReader(new FileInputStream(path));
		try {
			load(reader);
		} finally {
			reader.close();
		}
	}
	
	
	/**
	*向缓存中添加一个凭据
    */
	@Override
	public void addCredential(Credential cred) {
		String[] stringsLocal = strings;
		if (credentials.isEmpty()) {
			credentials.addElement(cred);

		} else {
			int i;
			Credential tcred = null;
			boolean matched = false;

			/*
			*查找服务名称和域都相同的条目
			*/
			for (i = credentials.size() - 1; i >= 0; i--) {
				tcred = credentials.elementAt(i);

				if (namesMatch(cred.serverName.getNameStrings(), credentials.elementAt(i).serverName
						.getNameStrings()) == true
						&& cred.serverName.getRealmString().equalsIgnoreCase(tcred.serverName.getRealmString())) {

					matched = true;
					/*
					*新凭据的时间不早于旧条目时，用新凭据替换旧条目
					*/

					if (cred.timestamp.getTime() >= tcred.timestamp.getTime()) {

						if (Krb5Debug.on(Krb5Debug.CCACHE)) {
							new Krb5Debug(stringsLocal[16] + Thread.currentThread().getName() + stringsLocal[15])
									.out(Krb5Debug.CCACHE, stringsLocal[17]);
						}
						credentials.removeElementAt(i);
						// When several entries match, the contains check stops cred from being
						// appended more than once.
						if (!credentials.contains(cred))
							credentials.addElement(cred);
					}
				}

			}
			if (matched == false) {
				if (Krb5Debug.on(Krb5Debug.CCACHE)) {
					new Krb5Debug(stringsLocal[12] + Thread.currentThread().getName() + stringsLocal[14])
							.out(Krb5Debug.CCACHE, stringsLocal[13]);
   
				}
				credentials.addElement(cred);
			}
		}// else ends
	}

	@Override
	public synchronized void write() throws IOException, Asn1Exception {

		// The file is truncated and then rewritten in full: the principal first, then each
		// credential in vector order, using the version kept from load or initialize.
		CcacheWriter writer = new CcacheWriter(new FileOutputStream(cachePath), this.version);

		Credential creds[] = null;
		try {
			writer.writePrincipal(principal);

			/*
			*把各个凭据写入缓存文件
            */
			if ((creds = getCredentials()) != null) {
				for (int i = 0; i < creds.length; i++) {
					writer.writeCredential(creds[i]);
                  }
                
				}
              } finally {
			writer.close();
              }

	}
	/**
	*比较两个名称的各个部分，不区分大小写。
    */
	boolean namesMatch(String[] name1, String[] name2) {

		// Components of different counts never match; for example ["a","B"] and ["A","b"] match,
		// but ["a"] and ["a","b"] do not.
		if (name1.length != name2.length) {
			return false;
		} else {
			for (int i = 0; i < name1.length; i++) {
				if (!name1[i].equalsIgnoreCase(name2[i])) {
					return false;
				}
			}
		}
		return true;
	}
	@Override
	public PrincipalName getPrincipal() {
		return principal;
	}

	@Override
	public Credential getCredentialFor(LoginOptions opt, PrincipalName c) {
		// Without options this falls back to getCredential. With options it returns the first
		// entry whose server name matches and whose flags match the options.
		if (opt == null)
			return getCredential(c);
		Credential[] list = getCredentials();
		if (list == null)
			return null;
		for (int i = 0; i < list.length; i++)
			if (c.match(list[i].serverName)) {
				if (list[i].flags.match(opt))
					return list[i];
			}
		return null;
	}

	@Override
	public Credential getCredential(PrincipalName c) {
		Credential[] list = getCredentials();
		if (list == null)
			return null;
		// Returns the first match in insertion order, so an earlier entry wins over a later one.
		for (int i = 0; i < list.length; i++) {
			if (c.match(list[i].serverName)) {
				return list[i];
			}

		}
		return null;
	}

	@Override
	public Credential[] getCredentials() {
		// Returns null instead of an empty array, and every caller in this class checks for that.
		if (credentials.isEmpty())
			return null;
		// Copies the references into a new array so callers iterate a snapshot of the vector.
		Credential[] list = new Credential[credentials.size()];
		for (int i = 0; i < credentials.size(); i++)
			list[i] = credentials.elementAt(i);
		return list;
	}

	/**
	*从后向前查找服务名称匹配的凭据。
    */
	@Override
	public Credential getTgt() {
		String[] stringsLocal = strings;
		Credential[] list = getCredentials();
		if (list == null)
			return null;
		// Scans from the newest entry backward. It accepts an entry only when its string form
		// starts with stringsLocal[0] and its second name component equals its realm, as with
		// components {x, R} and realm R.
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i].serverName.toString().startsWith(stringsLocal[0])) {
				/* Make sure realms match. */
				PrincipalName sname = list[i].serverName;
				String[] components = sname.getNameStrings();
				if (components[1].equals(sname.getRealm().toString())) {
					return list[i];
				}
			}
		}

		return null;
	}
	/**
	*清除缓存的内容，并在满足条件时删除缓存文件
    */
	@Override
	public void destroy() {

		credentials = null;
		principal = null;

		// The path returned by CacheFileAction decides whether anything is deleted, but the file
		// actually removed is cachePath.
		String path = AccessController.doPrivileged(new CacheFileAction(this));

		String[] stringsLocal = strings;
		if (path != null && path.startsWith(stringsLocal[5])) {
			File cacheFile = new File(cachePath);
			if (cacheFile.exists()) {
				cacheFile.delete();
				if (Krb5Debug.on(Krb5Debug.CCACHE)) {
					new Krb5Debug(stringsLocal[6] + Thread.currentThread().getName() + stringsLocal[4])
							.out(Krb5Debug.CCACHE, stringsLocal[7] + cachePath);
				}
			}
		}
	}
	
	/**
	*返回默认的缓存文件路径
	*/
	public static String defaultCachePath() {
		String[] stringsLocal = strings;
		String defaultCachePath = stringsLocal[9];

		// The name returned by DefaultCacheNameAction is used only if canonicalizePath accepts it.
		String userName = AccessController.doPrivileged(new DefaultCacheNameAction());

		if (userName != null)
			userName = canonicalizePath(userName);

		// The fallback joins the home directory (or the temporary directory when home is null), a
		// separator, the base name and the user name. With home H, base B and user u this gives H,
		// separator, then Bu.
		if (userName == null) {
			userName = AccessController.doPrivileged(new UserNameAction());

			String userHome = AccessController.doPrivileged(new UserHomeAction());

			if (userHome == null)
				userHome = AccessController.doPrivileged(new TempDirAction());

			if (userName != null)
				userName = userHome + File.separator + defaultCachePath + "" + userName;
			else
				userName = userHome + File.separator + defaultCachePath;
		}
		if (Krb5Debug.on(Krb5Debug.CCACHE)) {
			new Krb5Debug(stringsLocal[11] + Thread.currentThread().getName() + stringsLocal[10]).
				out(Krb5Debug.CCACHE, stringsLocal[8] + userName);
		}
		return userName;
	}
	/**
	*规范化路径。路径本身存在或其父目录存在时返回规范路径，否则返回null。
	*/
	static String canonicalizePath(String filePath) {

		String canonicalFile = null;

		// Null input gives null output.
		if (filePath == null)
			return null;

		try {
			canonicalFile = new File(filePath).getCanonicalPath();

			// Accepts a path that exists, or one whose parent is a directory, so a new file in an
			// existing directory is allowed.
			if (new File(canonicalFile).exists() || new File(new File(canonicalFile).getParent()).isDirectory()) {
			} else {
				canonicalFile = null;
			}

		} catch (IOException e) {
			canonicalFile = null;
		}

		return canonicalFile;
	}

}
