/*
 * Single shared config for the gateway address the user enters; it always switches the address to
 * HTTPS and records whether the server reported by the config fetch differs from it. Its
 * constructor publishes the gateway CA path in the static field that Network reads as a stored CA.
 */
package com.pelsavio.virdroid.api;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class URLConfigGateway extends URLConfig {
    private static final long serialVersionUID = 1L;
    private static URLConfigGateway sInstance = null;
    private boolean mIsGateWay = false;

    private URLConfigGateway() {
        super();
        // getCaPath reads caDir here, so setCaDir must run before the first getInstance or the
        // saved path begins with null.
        gatewayCaPath = getCaPath();
    }

    public static URLConfigGateway getInstance() {
        if (sInstance == null)
            sInstance = new URLConfigGateway();
        return sInstance;
    }
    
    public URLConfigGateway setGateway(String gw) {
        if (gw.startsWith("http://") || gw.startsWith("https://")) { // In this case, always use ssl 
            if (gw.startsWith("http://")) {
                gw = gw.replace("http://", "https://");
            }
        } else {
            gw = "https://" + gw;
        }
                
    	try {
			URL gwurl = new URL(gw);
			protocol = gwurl.getProtocol();
	    	host = gwurl.getHost();
	    	port = (gwurl.getPort() == -1)? gwurl.getDefaultPort(): gwurl.getPort();
		} catch (MalformedURLException e) {
			Log.w(TAG, gw + e.toString());
		}
    	return this;
    }

    @Override
    public boolean onGetConfigError(LoginManager loginManager) {
        Log.d(TAG, "Gateway onGetConfigError");
        return false;
    }

    @Override
    public boolean onUnauthorizedServer(LoginManager loginManager) {
        Log.d(TAG, "Gateway onUnauthorizedServer");
        return true;
    }

    @Override
    public boolean onGetConfigSucceed(LoginManager loginManager, String server) {
        Log.d(TAG, "Gateway onGetConfigSucceed");
        if (getURL().equals(server))
            mIsGateWay = false;
        else
            mIsGateWay = true;

        // Hands control back to the login flow only after the flag is set, so that flow sees the
        // updated isGateway value.
        loginManager.doAfterGetConfig();

        return true;
    }

    @Override
    public boolean onDoAfterGetConfigError(LoginManager loginManager) {
        Log.d(TAG, "Gateway onDoAfterGetConfigError");
        return false;
    }

    @Override
    public boolean isGateway() {
        return mIsGateWay;
    }

    @Override
    public String getCaFileName() {
        return "gatewayca.pem";
    }

}
