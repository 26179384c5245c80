/*
 * Drives the remote connection through one UniaEngine. connectUnia reads the server address, token
 * and optional gateway from SafeMobileApplication data, stores them, and calls rmxConnect or
 * connect depending on sIsRmx2_0. reconnect, disconnect and onDestroy pick the matching call the
 * same way. onDestroy clears the engine, so it must be the last call.
 */
package com.pelsavio.virdroid.service;

import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.api.LoginManager;

import java.net.MalformedURLException;
import java.net.URL;

public class UniaService {

    private static final String LOG_TAG = "UniaService";
    private  static final int SMW_RUNNING_NOTIFICATION_ID = 1;
    private static long loginStartTime = 0;
    private static long loginProcessTime = 0;

    public static final String ACTION_CONNECT_UNIA = "com.pelsavio.virdroid.action.CONNECT_UNIA";
    public static final String ACTION_CHECK_UNIA = "com.pelsavio.virdroid.action.CHECK_UNIA";

    private static boolean mUniaIsConnected = false;
    private static boolean mIsConnecting = false;
    private static boolean mCancelCheckUnia = false;
    private UniaEngine mUniaEngine;
    private static UniaService mInstance = null;

    private String mHost;
    private int mPort;
    private String mGatewayHost = null;
    private int mGatewayPort;
    private String mToken;

    /**
     * @return the mHost
     */
    public String getHost() {
        return mHost;
    }

    /**
     * @return the mPort
     */
    public int getPort() {
        return mPort;
    }

    /**
     * @return the mGatewayHost
     */
    public String getGatewayHost() {
        return mGatewayHost;
    }

    /**
     * @return the mGatewayPort
     */
    public int getGatewayPort() {
        return mGatewayPort;
    }

    /**
     * Every instance gets its own engine, initialized immediately. The connection flags, by
     * contrast, are static and shared.
     */
    public UniaService() {
        Log.d(LOG_TAG, "initialize UniaService");
        mUniaEngine = new UniaEngine();
        mUniaEngine.init();
    }

    /**
     * Lazily creates one instance on first request and returns it afterwards.
     */
    public static UniaService getInstance() {
        if (mInstance == null) {
            mInstance = new UniaService();
        }
        return mInstance;
    }

    public void onDestroy() {
        Log.d(LOG_TAG, "UniaService onDestroy");
        if(mUniaEngine != null) {
            if(SafeMobileApplication.sIsRmx2_0) {
                mUniaEngine.rmxDisconnect();
            } else {
                mUniaEngine.disconnect();
            }
            mUniaEngine.deinit();
            mUniaEngine = null;
        }
        mUniaIsConnected = false;
        mIsConnecting = false;
    }

    /**
     * In RMX 2.0 mode this reads LoginManager's flag, which UniaEngine.onDisconnect clears.
     * Otherwise it asks the native engine whether it has ended.
     */
    public boolean isConnected() {
        if(SafeMobileApplication.sIsRmx2_0) {
            return LoginManager.getInstance().mIsConnected;
        } else{
            return !mUniaEngine.isEngineEnd();
        }
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public void disconnect() {
        if (!mCancelCheckUnia) {
            mCancelCheckUnia = true;
        }
        if(SafeMobileApplication.sIsRmx2_0) {
            mUniaEngine.rmxDisconnect();
        } else{
            mUniaEngine.disconnect();
        }
        mUniaIsConnected = false;
        mIsConnecting = false;
    }

    /**
     * RMX 2.0 reconnects with the fields stored by the last connectUnia, so connectUnia must have
     * run first. In that mode mGatewayHost already holds the bare gateway host.
     */
    public void reconnect() {
        if(SafeMobileApplication.sIsRmx2_0) {
            mUniaEngine.rmxConnect(mHost, mPort, mToken, mGatewayHost, mGatewayPort, false);
        } else {
            mUniaEngine.reconnect();
        }

    }

    public void writeData(byte[] data, int size) {
        mUniaEngine.writeData(data, size);
    }

    public long getLoginProcessTime() {
        return loginProcessTime;
    }

    public boolean connectUnia() {
        final String LOG_TAG = "connectUnia";
        String urlString = SafeMobileApplication.sLoginResponseData.getUnia();
        try {
            urlString = urlString.replaceFirst("unia", "http");
            URL aURL = new URL(urlString);

            String host = aURL.getHost();
            int port = aURL.getPort();
            String vncToken = SafeMobileApplication.sCryptoUtil.getVncToken();
            String gateway = null;

            mHost = host;
            mPort = port;
            mToken = vncToken;
            final int protocol = 0;
            int gateway_port = -1;

            if (SafeMobileApplication.sURLConfig.isGateway()) {
                URL bURL = new URL(SafeMobileApplication.sURLConfig.getURL());
                gateway = bURL.getProtocol() + "://" + bURL.getHost();
                gateway_port = bURL.getPort();
            }

            mGatewayHost = gateway;
            mGatewayPort = gateway_port;

            // The client and server sizes are both fixed at 720x1280 before initCtx is called.
            int client_width = 720;
            int client_height = 1280;
            int server_width = 720;
            int server_height = 1280;
            int heartBeat = SafeMobileApplication.sConfigResponseData.getHeartbeatInterval();

            mUniaEngine.initCtx(client_width, client_height, server_width, server_height);

            if(SafeMobileApplication.sIsRmx2_0) {
                Log.d(LOG_TAG, "connect UNIA using RMX 2.0");
                if (gateway != null) {
                    try {
                        URL gURL = new URL(gateway);
                        gateway = gURL.getHost();
                        mGatewayHost = gateway;
                        Log.d(LOG_TAG, "gateway is: " + gateway + ", gateway_port: " + gateway_port);
                    } catch (MalformedURLException e) {
                        Log.e(LOG_TAG, "gateway not set", e);
                    }
                }

                mUniaEngine.rmxConnect(host, port, vncToken, gateway, gateway_port, false);
            } else {
                mUniaEngine.connect(host, port, vncToken, gateway, gateway_port, heartBeat);
            }

            // true only means the native call returned without throwing; the later connection
            // state is read through isConnected.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
