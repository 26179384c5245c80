/*
 * Holds the three values of an authorization block read from server JSON: an authorize URI, a
 * state value and a salt. It supports parsing only, and toJSON throws. The public AUTH_URI_*
 * constants name a URI scheme and the query parameter keys used with it.
 */
package com.pelsavio.virdroid.dtd;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthParams implements DataTypeInterface, Serializable {

    private static final long serialVersionUID = 2989703951282616129L;

    private static final String AUTH_URI_TAG = "authorize_uri";
    private static final String STATE_TAG = "state";
    private static final String SALT_TAG = "salt";

    public static final String AUTH_URI_SCHEME = "tmsmw";
    public static final String AUTH_URI_PARAMETER_USER_NAME = "username";
    public static final String AUTH_URI_PARAMETER_ACCESS_TOKEN = "code";
    public static final String AUTH_URI_PARAMETER_ERROR = "error";
    public static final String AUTH_URI_PARAMETER_STATE = "state";

    public String authURI;
    public String state;
    public String salt;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        authURI = jsonRoot.getString(AUTH_URI_TAG);
        state = jsonRoot.getString(STATE_TAG);
        salt = jsonRoot.getString(SALT_TAG);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean check() {
        return true;
    }
}
