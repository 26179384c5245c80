/*
 * Builds the login request body from a user name, password and access token set through the
 * setters. Fixed values are added for display metrics, locale, demo flag and OS info.
 * getRequestURL points at the login URL from the shared config, and parsing is not supported.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequestData implements RequestDataTypeInterface {

    private static final String USERNAME_TAG = "username";
    private static final String PASSWORD_TAG = "password";
    private static final String DISPLAY_TAG = "display";
    private static final String LOCALE_TAG = "locale";
    private static final String ACCESS_TOKEN_TAG = "token";
    private static final String OS_INFO_TAG = "os_info";

    private String username;
    private String password;
    private String accessToken;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Fields left unset are null, and put with null drops the key. For example, a password
        // login without a token sends no token key.
        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put(USERNAME_TAG, username);
        jsonRoot.put(PASSWORD_TAG, password);
        // The display metrics are a constant 720x1280 at density 320 with mode 0 and are not read
        // from the device. new JSONObject parses this literal and would throw JSONException if it
        // were malformed.
        jsonRoot.put(DISPLAY_TAG, new JSONObject(
                "{\"density\":320,\"y\":1280,\"mode\":0,\"x\":720}"));
        jsonRoot.put(LOCALE_TAG, "en_US");
        jsonRoot.put(ACCESS_TOKEN_TAG, accessToken);
        jsonRoot.put(DEMO_TAG, 0);
        // The OS info is a fixed string, not the version of the running system.
        jsonRoot.put(OS_INFO_TAG, "Android,4.4.4");
        return jsonRoot;
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getRequestURL() {
        return SafeMobileApplication.sURLConfig.getLoginURL();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

}
