/*
 * Abstract credential cache whose static factories send every open and create request to
 * FileCredentialCache and every stream read to StreamCredentialCache. The shared load method fills
 * the version, header, principal and credential list from a CcacheReader, and the subclasses
 * supply lookup, add, write and destroy over the inherited credentials vector. A caller that wants
 * the stored principal checked must set principal before calling load; otherwise load adopts the
 * principal found in the data.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* 凭证缓存的抽象基类。
* 提供打开、读取和创建凭证缓存的静态方法，具体的存取操作由子类实现。
**/
public abstract class CredentialCache {

    static CredentialCache  instance;
    String                  cachePath;
    /**
     * Default of 0x503 until load overwrites it with the version read from the data.
     */
    public int              version         = 0x503;
    /**
     * Non-null only after loading version 0x504 data; load resets it to null for any other
     * version.
     */
    public CcacheHeader     header;
    public PrincipalName    principal;
    /**
     * Replaced with a new vector on every load, so credentials added before a reload are lost.
     */
    Vector<Credential>      credentials     = new Vector<Credential>();

    // 经过编码的字符串，在类加载时解码
    private static final String[] strings = decodeAll(new String[] { "", "", "", "", "", "", "", "", "" });

    /**
     * XORs each character with a mask picked by its position modulo 5, so positions 3 and 4 share
     * the same mask. Each array element is replaced in place by the interned result.
     */
    private static String[] decodeAll(String[] encoded) {
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            encoded[i] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * Passing a null path makes openCache use the default path, and the client becomes the
     * principal the file must match.
     */
    public static CredentialCache getCache(PrincipalName client) {

        return FileCredentialCache.openCache(client, null);
    }
    /**
	*根据用户提供的指定路径获取缓存文件
	*@param cacheFile:缓存的路径，可带有5个字符的前缀
	*@return路径处的凭证缓存
    */ 
    public static CredentialCache getCacheAt(String cacheFile) {

        // Strips the first five characters when they equal the prefix, ignoring case, and opens
        // the rest. A null cacheFile throws NullPointerException here.
        if (cacheFile.length() >= 5 && cacheFile.substring(0, 5).equalsIgnoreCase(strings[1]))
            return FileCredentialCache.openCache(null, cacheFile.substring(5));

        return FileCredentialCache.openCache(null, cacheFile);
    }
    /**
	*根据用户提供的指定路径获取缓存文件
	*@param client:缓存的主体
	*@param cacheFile:缓存的路径，可带有5个字符的前缀
	*@return路径处的凭证缓存
    */
    public static CredentialCache getCacheFor(PrincipalName client, String cacheFile) {

        // Unlike getCacheAt, a null cacheFile is allowed and reaches openCache as null, which
        // selects the default path.
        if (cacheFile != null && cacheFile.length() >= 5 && cacheFile.regionMatches(true, 0, strings[2],
                0, 5)) {

            return FileCredentialCache.openCache(client, cacheFile.substring(5));
        }

        return FileCredentialCache.openCache(client, cacheFile);
    }
    
    /**
		*获取默认路径的凭证缓存
    */
    public static CredentialCache getDefaultCache() {

        return FileCredentialCache.openDefaultCache();
    }
    /**
		*从输入流中读取一个凭证缓存
		*@param principal:用于校验的主体
		*@param is:包含缓存数据的输入流
		*@return读取的凭证缓存
    */
    public static CredentialCache readCache(PrincipalName principal, InputStream is) throws IOException, KrbException {

        return new StreamCredentialCache(principal, is);
    }
    /**
		*在指定路径创建一个新的凭证缓存
		*@param principal:缓存的主体
		*@param cacheFile:新缓存文件的路径，可带有5个字符的前缀
		*@return新的凭证缓存
    */
    public static CredentialCache newCacheAt(PrincipalName principal, String cacheFile) {

        // Same prefix stripping as getCacheAt; a null cacheFile throws NullPointerException.
        if (cacheFile.length() >= 5 && cacheFile.regionMatches(true, 0, strings[0], 0, 5)) {

            return FileCredentialCache.createCache(principal, cacheFile.substring(5));
        }

        return FileCredentialCache.createCache(principal, cacheFile);
    }
    /**
		*在默认路径创建一个新的凭证缓存
		*@param principal:缓存的主体
		*@return新的凭证缓存
    */
    public static CredentialCache newCache(PrincipalName principal) {

        return FileCredentialCache.createDefaultCache(principal);
    }

    public String getCachePath() {

        return cachePath;
    }

    public abstract Credential getTgt();

    public abstract Credential getCredential(PrincipalName name);

    public abstract Credential[] getCredentials();

    public abstract Credential getCredentialFor(LoginOptions options, PrincipalName p);

    public abstract void addCredential(Credential c);

    public abstract PrincipalName getPrincipal();
    public abstract void write() throws IOException, KrbException;
    public abstract void destroy();
    /**
	*从读取器加载版本、头部、主体和凭据
    */
    synchronized void load(CcacheReader cacheFile) throws IOException, KrbException {

        // The version has to be read first because it decides whether a header follows.
        version = cacheFile.readVersion();

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[4]).out(Krb5Debug.CCACHE,
                    strings[5] + Integer.toHexString(version));
        }
        //检查文件的版本
            if (version == 0x503)
                ;
            else if (version == 0x504)
                ;
            else if (version != 0x501 && version != 0x502) {
                I18NException.throwIOException(strings[6], new String[] {
                        strings[7] + Integer.toHexString(version) });
            }
        //如果版本为0x504，则读取头部
            if (version == 0x504)
                header = cacheFile.readHeader();
            else
                header = null;
        /**
			*读取文件中的主体。
			*如果已设置主体，则两者必须匹配，否则抛出异常。
        */

        PrincipalName tmpPrinc = cacheFile.readPrincipal();

            // A principal set before load, as openCache does, must match the one in the data;
            // otherwise the stored principal is adopted.
            if (principal == null) {

                principal = tmpPrinc;
            } else {

                if (!principal.match(tmpPrinc))
                    I18NException.throwIOException(strings[8]);
            }

        credentials = new Vector<Credential>();

        // Reads until the reader reports no bytes left and skips any credential returned as null.
        while (cacheFile.available() > 0) {
            Credential cred = cacheFile.readCredential();
            if (cred != null)
                credentials.addElement(cred);
        }
    }
}
