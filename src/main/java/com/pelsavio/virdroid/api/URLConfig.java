/*
 * Holds one server's protocol, host and port, and builds from them the URLs the client calls;
 * subclasses decide how config-fetch results are handled and which CA file belongs to them. Most
 * endpoint URLs are the base URL plus a path name, where the base path is static and shared, so
 * setting it through any instance changes the URLs of all of them. CA file locations join the
 * static caDir with the subclass file name, and getStoredCaPaths gives Network the files it loads
 * as extra trusted CAs.
 */
package com.pelsavio.virdroid.api;

import android.util.Log;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public abstract class URLConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TAG = "URLConfig";
    /**
     * Set by setFrom and returned unchanged by getFrom; nothing here reads it otherwise.
     */
    protected URLConfig from;
    public String protocol, host;
    public int port;

    protected URLConfig() {
    }

    public static final String PATH_CONFIG = "/api/v1/portal/cfg";
    public static final String PATH_CA = "43780d2093684c6ebdee887da82b64df/cacert.pem";
    private static String caDir;
    private boolean isCaNew = false;
    public String getConfigURL() {
        return protocol + "://" + host + ":" + port + PATH_CONFIG;
    }
    
    /**
     * Static, so one value serves all instances; if never set, string concatenation puts the text
     * null into every base URL.
     */
    public static String sPathBase;
    public static final String PATH_LOGIN = "login";
    public static final String PATH_GET_POLICY = "get_app_info";
    public static final String PATH_GET_WALLPAPER = "get_wall_paper";
    public static final String PATH_SYNC_PASSWORD = "syncpwd";
	public static final String PATH_START_UNIA = "startunia";
	public static final String PATH_CHECK_UNIA = "chkunia";
	public static final String PATH_STOP_UNIA = "stopunia";
	public static final String PATH_CHANGE_PASSWORD = "chpwd";
	public static final String PATH_CHANGE_MODE = "chmode";
	public static final String PATH_STOP_UNI = "chmode";

    public static final String PATH_APK = "/TMVMI.apk";

    public String getPolicyURL() {
        return getBaseURL() + PATH_GET_POLICY;
    }
    
    public String getWallpaperURL() {
        return getBaseURL() + PATH_GET_WALLPAPER;
    }
    
    public String getSyncPasswordURL() {
        return getBaseURL() + PATH_SYNC_PASSWORD;
    }

    /**
     * Path names are appended with no separator, so sPathBase must end with a slash, e.g. "/api/"
     * plus "login" gives ".../api/login".
     */
    public String getBaseURL() {
        return protocol + "://" + host + ":" + port + sPathBase;
    }

    public String getLoginURL() {
        return getBaseURL() + PATH_LOGIN;
    }

	public String getStartUniaURL() {
		return getBaseURL() + PATH_START_UNIA;
	}

	public String getCheckUniaURL() {
		return getBaseURL() + PATH_CHECK_UNIA;
	}
	
	public String getStopUniaURL() {
		return getBaseURL() + PATH_STOP_UNIA;
	}

    /**
     * Built from the server root and ignores sPathBase.
     */
    public String getApkURL() {
        return protocol + "://" + host + ":" + port + PATH_APK;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
    
    public String getChangePasswordURL() {
        return getBaseURL() + PATH_CHANGE_PASSWORD;
    }
    
    public String getChangeModeURL() {
        return getBaseURL() + PATH_CHANGE_MODE;
    }

    /**
     * Instance method that writes the shared static value.
     */
    public void setPathBase(String pathBase) {
        sPathBase = pathBase;
    }

    public String getPathBase() {
        return sPathBase;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
    public URLConfig setURL(String theUrl) {
    	try {
			URL url = new URL(theUrl);
			protocol = url.getProtocol();
			host = url.getHost();
			port = (url.getPort() == -1)? url.getDefaultPort(): url.getPort();
		} catch (MalformedURLException e) {
			Log.w(TAG, "MalformedURL: " + theUrl);
		}
        return this;
    }

    public abstract boolean onGetConfigError(LoginManager loginManager);
    public abstract boolean onGetConfigSucceed(LoginManager loginManager, String server);
    public boolean onDoAfterGetConfigSucceed() {
        return false;
    }
    public abstract boolean onDoAfterGetConfigError(LoginManager loginManager);
    public abstract boolean onUnauthorizedServer(LoginManager loginManager);

    /**
     *  Set last URLConfig instance.
     *
     *  @param last
     */
    public void setFrom(URLConfig last) {
        from = last;
    }

    public URLConfig getFrom() {
        return from;
    }

    /**
     * The string compared by equals.
     */
    public String getURL() {
        return protocol + "://" + host + ":" + port;
    }

    /**
     * Copies only the connection fields; from and the CA flag keep their values.
     */
    public void initWith(URLConfig old) {
        protocol = old.getProtocol();
        host = old.getHost();
        port = old.getPort();
    }

    /**
     * Clears a static value shared by every config.
     */
    public static void invalidateStoredServer() {
        storedServer = null;
    }

    protected static String storedServer;
    public String getCaURL() {
        return getURL() + "/" + PATH_CA;
    }
    public abstract boolean isGateway();
    public abstract String getCaFileName();

    /**
     * caDir is joined without a separator, so it must end with one, and setCaDir must run first or
     * the path starts with null.
     */
    public String getCaPath() {
        return caDir + getCaFileName();
    }
    protected static String gatewayCaPath;
    /**
     * The set drops duplicates; with no gateway CA path the result is an empty array, otherwise
     * one entry.
     */
    public static String[] getStoredCaPaths() {
        Set<String> cas = new HashSet<String>();
        if (gatewayCaPath != null) cas.add(gatewayCaPath);

        return cas.toArray(new String[cas.size()]);
    }
    /**
     * Two configs match when their protocol, host and port render the same, e.g. an explicit 443
     * and a default-filled 443 compare equal.
     */
    @Override
    public boolean equals(Object t) {
        if (t != null && getURL().equals(((URLConfig) t).getURL())) {
            return true;
        } else {
            return false;
        }
    }

    public static void setCaDir(String caDir) {
        URLConfig.caDir = caDir;
    }

    public boolean isCaNew() {
        return isCaNew;
    }

    public void setCaNew(boolean isCaNew) {
        this.isCaNew = isCaNew;
    }
}
