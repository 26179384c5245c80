/*
 * Turns the server's configuration reply into typed fields: code and message, server URL, salt,
 * timestamp, client version limits, heartbeat interval, login options, an optional nested
 * AuthParams block, single-app package info, a code list, a server GUID and a password level.
 * parseJSON fills every field from one JSONObject, mostly with lenient opt* reads, so absent keys
 * get defaults rather than errors. The getters expose the results, and the password level alone
 * has a setter, which lets later code override the parsed value. getRequestURL returns null and
 * toJSON throws, so only the parsing side is usable.
 */
package com.pelsavio.virdroid.dtd;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetConfigResponseData implements RequestDataTypeInterface {

    private static final String TAG = "GetConfigResponseData";

    /**
     * These are the values for mPasswordLevel, from 0 to 3. The parser stores whatever integer
     * password_level holds and does not compare it with them.
     */
    public static final int kPasswordLevelNone = 0;
    public static final int kPasswordLevelPattern = 1;
    public static final int kPasswordLevelPin = 2;
    public static final int kPasswordLevelPassword = 3;

    private static final String CODE_TAG = "code";
    private static final String MSG_TAG = "detail";
    private static final String URL_TAG = "url";
    private static final String SALT_TAG = "salt";
    private static final String TIMESTAMP_TAG = "timestamp";
    private static final String LDAP_TAG = "enabled_ldap";
    private static final String ENCRYPTION_TAG = "encryption";
    private static final String MIN_CLIENT_VERSION_TAG = "min_android_client_version";
    private static final String CURRENT_CLIENT_VERSION_TAG = "current_android_client_version";
    private static final String HEARTBEAT_INTERVAL_TAG = "heart_beat";
    private static final String SERVER_TAG = "server";
    private static final String LAST_BOOT_TIME_TAG = "last_boot_time";
    private static final String REMEMBER_PASSWORD_TAG = "remember_passwd";
    private static final String ANTI_SCREENSHOT_TAG = "anti_screen";
    private static final String AUTH_TYPE_TAG = "auth_type";
    private static final String AUTH_PARAMS_TAG = "auth_parameters";
    private static final String UNIA_VERSION = "unia_version";
    private static final String MANAGER_VERSION = "manager_version";
    private static final String CHANGE_PASSWORD = "change_password";
    private static final String SINGLE_APP_TAG = "single_app";
    private static final String PACKAGE_TAG = "package";
    private static final String COURT_LIST_TAG = "codelist";
    private static final String PGUID_TAG = "server_guid";

    private int code;
    private String msg;
    private String url;
    private String salt;
    private String timestamp;
    private boolean ldap;
    private int encryption;
    private String minClientVersion;
    private String currentClientVersion;
    private int heartbeatInterval;
    private String server;
    private int lastBootTime;
    private boolean rememberPassword;
    private boolean antiScreenshot;
    private int authType;
    private AuthParams authParams;

    private String uniaVersion;
    private String managerVersion;
    private boolean canChangePwd;
    private boolean singleApp;
    private String courtList;
    private String singlePackageInfo;
    private String pGuid;
    private int mPasswordLevel;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        if (jsonRoot == null) {
            throw new JSONException("null json object");
        }
        // Each opt* read tolerates a missing key: strings become an empty string, ints 0 and
        // booleans false, unless a fallback is given.
        uniaVersion = jsonRoot.optString(UNIA_VERSION);
        managerVersion = jsonRoot.optString(MANAGER_VERSION);
        // The code alone falls back to UNKNOWN_CODE (-1), so a reply without a code can be told
        // apart from one with code 0.
        code = jsonRoot.optInt(CODE_TAG, DataTypeInterface.UNKNOWN_CODE);
        msg = jsonRoot.optString(MSG_TAG);
        url = jsonRoot.optString(URL_TAG);
        salt  =  jsonRoot.optString(SALT_TAG);
        timestamp = jsonRoot.optString(TIMESTAMP_TAG);
        ldap = jsonRoot.optBoolean(LDAP_TAG);
        encryption = jsonRoot.optInt(ENCRYPTION_TAG);
        minClientVersion = jsonRoot.optString(MIN_CLIENT_VERSION_TAG);
        currentClientVersion = jsonRoot.optString(CURRENT_CLIENT_VERSION_TAG);
        // The heartbeat defaults to 15*1000 = 15000 when the key is missing or not a number.
        heartbeatInterval = jsonRoot.optInt(HEARTBEAT_INTERVAL_TAG, 15*1000);
        server = jsonRoot.optString(SERVER_TAG);
        lastBootTime = jsonRoot.optInt(LAST_BOOT_TIME_TAG);
        rememberPassword = jsonRoot.optBoolean(REMEMBER_PASSWORD_TAG);
        antiScreenshot = jsonRoot.optBoolean(ANTI_SCREENSHOT_TAG);
        authType = jsonRoot.optInt(AUTH_TYPE_TAG);

        // optJSONObject returns null when auth_parameters is absent or not an object, and
        // authParams is then reset to null. When the block is present, the nested AuthParams uses
        // strict reads, so a block missing state or salt makes this whole parse throw after the
        // earlier fields were already set.
        JSONObject tmp = jsonRoot.optJSONObject(AUTH_PARAMS_TAG);
        if (tmp != null) {
            authParams = new AuthParams();
            authParams.parseJSON(tmp);
        } else {
            authParams = null;
        }
        // Unlike the other booleans, change_password defaults to true, so a reply that omits it
        // still allows password changes.
        canChangePwd = jsonRoot.optBoolean(CHANGE_PASSWORD, true);
        // single_app is read as an int. Any non-zero value, for example 1 or 2, turns single-app
        // mode on, and a missing key gives 0 and so false.
        singleApp = jsonRoot.optInt(SINGLE_APP_TAG) != 0;
        // isNull is true for both a missing key and a JSON null. Because it runs first, get never
        // sees a missing key, which would throw. Either case stores an empty string.
        if(!jsonRoot.isNull(PACKAGE_TAG) && jsonRoot.get(PACKAGE_TAG) != JSONObject.NULL){
            singlePackageInfo = jsonRoot.optString(PACKAGE_TAG);
        } else{

            singlePackageInfo = "";
        }

        // The code list gets the same handling as package: an absent or null codelist becomes an
        // empty string.
        if(!jsonRoot.isNull(COURT_LIST_TAG) && jsonRoot.get(COURT_LIST_TAG) != JSONObject.NULL){
            courtList = jsonRoot.optString(COURT_LIST_TAG);
        } else{
            courtList = "";
        }
        pGuid = jsonRoot.optString(PGUID_TAG);
        // password_level is read by literal key and defaults to 0, kPasswordLevelNone, when
        // absent.
        mPasswordLevel = jsonRoot.optInt("password_level");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getRequestURL() {
        // Returns null, because this type has no endpoint of its own.
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }

    public String getSalt() {
        return salt;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isLdap() {
        return ldap;
    }

    public int getEncryption() {
        return encryption;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public String getCurrentClientVersion() { return currentClientVersion; }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public String getServer() {
        return server;
    }

    public int getLastBootTime() {
        return lastBootTime;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public boolean isAntiScreenshot() {
        return antiScreenshot;
    }

    public int getAuthType() {
        return authType;
    }

    public AuthParams getAuthParams() {
        return authParams;
    }

    public String getUniaVersion() {
        return uniaVersion;
    }

    public String getManagerVersion() {
        return managerVersion;
    }

    public boolean isSingleApp() {
        return singleApp;
    }
    public String getSinglePackageInfo() {
        return singlePackageInfo;
    }

    public String getCourtList(){
        return courtList;
    }
    public boolean canChangePassword() {
        return canChangePwd;
    }

    public String getpGuid() {
        return pGuid;
    }

    public int getPasswordLevel() { return mPasswordLevel; }

    public void setPasswordLevel(int passwordLevel) {
        // Logs each override at debug level before storing it. The new level replaces the parsed
        // one for every later getPasswordLevel call.
        Log.d(TAG, "update password policy to: " + passwordLevel);
        mPasswordLevel = passwordLevel;
    }
}
