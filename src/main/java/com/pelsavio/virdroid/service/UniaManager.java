/*
 * Singleton facade over the UniaService instance. Each public method forwards to that service and
 * returns false, "" or 0 when no service is held. The class also defines shared constants: integer
 * state codes 1 to 8, message keys, broadcast action strings and configuration key names.
 */
package com.pelsavio.virdroid.service;

import android.util.Log;

public class UniaManager {
    private static final String LOG_TAG = UniaManager.class.getSimpleName();
    /**
     * Each state code has its own value from 1 to 8, so a code maps to exactly one event.
     */
    static final int UNIA_STATE_START_CONNECT = 1;
    static final int UNIA_STATE_FINISHED_CONNECT = 2;
    static final int UNIA_STATE_DISCONNECT = 3;
    static final int UNIA_STATE_NETWORK_SLOW = 4;
    static final int RECEIVE_VIRTUAL_MESSAGE = 5;
    static final int UNIA_CARRIER_WINDOW_SHOWN = 6;
    static final int UNIA_CARRIER_WINDOW_DISMISS = 7;
    static final int UNIA_FIRST_IMAGE_READY = 8;

    public static final String MSG_KEY_CHANNEL = "channel";
    public static final String MSG_KEY_RECE_MESSAGE = "virtual_msg";
    public static final String MSG_KEY_DISCONNECT_TYPE = "disconnect_type";
    public static final String MSG_KEY_NETWORK_SLOW = "network_slow";

    public static final String BROADCAST_ACTION_START_CONNECT = "com.pelsavio.virdroid.service.START_CONNECT";
    public static final String BROADCAST_ACTION_FINISHED_CONNECT = "com.pelsavio.virdroid.service.FINISHED_CONNECT";
    public static final String BROADCAST_ACTION_FIRST_IMAGE_READY = "com.pelsavio.virdroid.service.FIRST_IMAGE_READY";
    public static final String BROADCAST_ACTION_DISCONNECT = "com.pelsavio.virdroid.service.DISCONNECT";
    public static final String BROADCAST_ACTION_NETWORK_SLOW = "com.pelsavio.virdroid.service.NETWORK_SLOW";
    public static final String BROADCAST_ACTION_POLICY_CHANGE = "com.pelsavio.virdroid.action.POLICY_CHANGE";
    public static final String BROADCAST_ACTION_APP_CHANGE = "com.pelsavio.virdroid.action.APP_CHANGE";
    public static final String BROADCAST_ACTION_WALLPAPER_CHANGE = "com.pelsavio.virdroid.action.WALLPAPER_CHANGE";

    public static class UniaConstant {
        public static final String KEY_HOST = "host";
        public static final String KEY_PORT = "port";
        public static final String KEY_PROTOCOL = "protocol";
        public static final String KEY_GATEWAY_HOST = "gateway_host";
        public static final String KEY_GATEWAY_PORT = "gateway_port";
        public static final String KEY_TOKEN = "toke";
        public static final String KEY_CLIENT_WIDTH = "client_width";
        public static final String KEY_CLIENT_HEIGHT = "client_height";
        public static final String KEY_SERVER_WIDTH = "server_width";
        public static final String KEY_SERVER_HEIGHT = "server_height";
        public static final String KEY_SERVER_DENSITY = "server_density";

        public static final String KEY_MAX_DENSITY = "maxDensity";
        public static final String KEY_MIN_DENSITY = "minDensity";
        public static final String KEY_SDCARD_PATH = "SDCardPath";
        public static final String KEY_LIB_PATH = "chromium_skia_lib_path";
        public static final String KEY_SDCARD_AVAILABLE_SIZE = "availableSDCardSize";
        public static final String KEY_FONT_PATH = "fontpath";

        /**
         * Unlike the short keys above, these keys carry the full com.pelsavio.virdroid prefix.
         */
        public static final String KEY_HEARTBEAT_INTERVAL =  "com.pelsavio.virdroid.HeartbeatInterval";
        public static final String KEY_UNIA                =  "com.pelsavio.virdroid.UniaAddress";
        public static final String KEY_CRYPTO_UTIL      =  "com.pelsavio.virdroid.CryptoUtil";
        public static final String KEY_URL_CONFIG          =  "com.pelsavio.virdroid.URLConfig";
        public static final String KEY_DISPLAY              =  "com.pelsavio.virdroid.DisplayInfo";
    }

    private static UniaManager sInstance = null;

    /**
     * The static synchronized method and the inner block both lock UniaManager.class. Concurrent
     * first callers therefore create only one instance.
     */
    public static synchronized UniaManager getInstance() {
        synchronized (UniaManager.class) {
            if(sInstance == null) {
                sInstance = new UniaManager();
            }
            return sInstance;
        }
    }

    /**
     * UniaService.getInstance creates the service on first use. That constructor builds a
     * UniaEngine and calls init on it.
     */
    private UniaManager() {
        Log.d(LOG_TAG, "UniaManager construct function");
        mUniaService = UniaService.getInstance();
    }

    private boolean mIsBound = false;
    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * service the constructor assigns.
     */
    private UniaService mUniaService = null;

    /**
     * With no service this reports false, the same answer as a disconnected service.
     */
    public boolean isConnected() {
        if (mUniaService != null) {
            return mUniaService.isConnected();
        }
        return false;
    }

    public boolean isConnecting() {
        if (mUniaService != null) {
            return mUniaService.isConnecting();
        }
        return false;
    }

    public void disconnect() {
        if(mUniaService != null) {
            mUniaService.disconnect();
        }
    }

    public void reconnect() {
        if (mUniaService != null) {
            mUniaService.reconnect();
        }
    }

    public void writeData(byte[] data, int size) {
        if(mUniaService != null) {
            mUniaService.writeData(data, size);
        }
    }

    /**
     * Falls back to "" only when no service is held. The service's own host stays null until
     * connectUnia has stored one.
     */
    public String getHost(){
        if(mUniaService != null){
            return mUniaService.getHost();
        }
        return "";
    }

    /**
     * Falls back to 0 with no service. The service may itself report -1 when the server URL has no
     * explicit port, because URL.getPort returns -1 in that case.
     */
    public int getPort(){
        if(mUniaService != null){
            return mUniaService.getPort();
        }
        return 0;
    }

}
