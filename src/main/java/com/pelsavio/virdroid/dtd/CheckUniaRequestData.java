/*
 * Builds the JSON body {username, token} for the portal's unia check request and takes its URL
 * from the shared URL configuration; it cannot be parsed back.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body that asks whether the user's unia is ready.
 */
public class CheckUniaRequestData implements RequestDataTypeInterface {

    private static final String USERNAME_TAG = "username";
    private static final String TOKEN_TAG = "token";

    private String username;
    private String token;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        // Reading one from JSON is refused, so callers must fill it through the setters before
        // toJSON.
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        // JSONObject.put with a null value removes the key, so an unset username or token is left
        // out of the body instead of being sent as null.
        jsonRoot.put(USERNAME_TAG, username);
        jsonRoot.put(TOKEN_TAG, token);
        return jsonRoot;
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getRequestURL() {
        return SafeMobileApplication.sURLConfig.getCheckUniaURL();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
