/*
 * Reads the server's reply to a change-password request into a result code, a detail message, a
 * token, a salt and a timestamp, which the getters expose. Only parsing is supported, and toJSON
 * throws.
 */
package com.pelsavio.virdroid.dtd;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordResponseData implements DataTypeInterface {

    private static final String CODE_TAG = "code";
    private static final String MSG_TAG = "detail";
    private static final String TOKEN_TAG = "token";
    private static final String SALT_TAG = "salt";
    private static final String TIMESTAMP_TAG = "timestamp";

    private int code;
    private String msg;
    private String token;
    private String salt;
    private String timestamp;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        // A null root is reported as the same checked JSONException a malformed reply would raise,
        // so callers need only one catch.
        if (jsonRoot == null) {
            throw new JSONException("null json object");
        }
        // A missing or non-numeric code becomes UNKNOWN_CODE (-1). Absent string keys become an
        // empty string, so after a successful parse the string getters do not return null.
        code = jsonRoot.optInt(CODE_TAG, DataTypeInterface.UNKNOWN_CODE);
        msg = jsonRoot.optString(MSG_TAG);
        token = jsonRoot.optString(TOKEN_TAG);
        salt  =  jsonRoot.optString(SALT_TAG);
        timestamp = jsonRoot.optString(TIMESTAMP_TAG);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean check() {
        return true;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }

    public String getSalt() {
        return salt;
    }

    public String getTimestamp() {
        return timestamp;
    }

}
