/*
 * Holds process-wide static state that the client shares: the crypto helper, the URL config, the
 * server response data and a UNIA version code derived from a version string. The constructor
 * records the newest instance, and getInstance returns null until one has been built.
 */
package com.pelsavio.virdroid;

import android.util.Log;

import com.pelsavio.virdroid.api.CryptoUtil;
import com.pelsavio.virdroid.api.URLConfig;
import com.pelsavio.virdroid.dtd.GetConfigResponseData;
import com.pelsavio.virdroid.dtd.GetPolicyResponseData;
import com.pelsavio.virdroid.dtd.LoginResponseData;

public class SafeMobileApplication {

    private static final String TAG = "SafeMobileApplication";
    
    private static SafeMobileApplication safeMobileApp;

    public static final boolean ISDEMO = false;
    public static final int DEFAULT_UNIA_VERSION = 21;
    
    public static boolean sIsRmx2_0 = true;
    
    public static CryptoUtil sCryptoUtil = null;
    
    public static URLConfig sURLConfig = null;
    public static GetConfigResponseData sConfigResponseData = null;
    public static LoginResponseData sLoginResponseData = null;
    public static GetPolicyResponseData sPolicyResponseData = null;
    
    public static int sUniaVersionCode = DEFAULT_UNIA_VERSION;

    public static SafeMobileApplication getInstance() {
        return safeMobileApp;
    }

    public SafeMobileApplication() {
        safeMobileApp = this;
    }
    
    public static void setUniaVersion(String version) {
    	Log.v(TAG, "Unia version is: " + version);
    	
    	// The first matching prefix wins: 2.0.3 gives 20, 2.1.4 gives 21, and anything else, such
    	// as 3.0, falls back to 21. version must be non-null because startsWith is called on it.
    	if (version.startsWith("1.5")) {
    		sUniaVersionCode = 15;
    	} else if (version.startsWith("2.0")) {
    		sUniaVersionCode = 20;
    	} else if (version.startsWith("2.1")) {
    		sUniaVersionCode = 21;
    	} else {
    		sUniaVersionCode = DEFAULT_UNIA_VERSION;
    	}
    }
}
