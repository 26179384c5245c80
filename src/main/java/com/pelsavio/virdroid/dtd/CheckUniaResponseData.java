/*
 * Parses a reply carrying a result code and a vnc_token string into read-only fields; toJSON
 * throws.
 */
package com.pelsavio.virdroid.dtd;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUniaResponseData implements DataTypeInterface {

    private static final String CODE_TAG = "code";
    private static final String VNC_TOKEN_TAG = "vnc_token";

    private int code;
    private String vncToken;

    public int getCode() {
        return code;
    }

    public String getVncToken() {
        return vncToken;
    }

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        // Null input raises JSONException instead of a NullPointerException.
        if (jsonRoot == null) {
            throw new JSONException("null json object");
        }
        // A missing code yields UNKNOWN_CODE (-1), and a missing vnc_token yields an empty string
        // rather than null.
        code = jsonRoot.optInt(CODE_TAG, DataTypeInterface.UNKNOWN_CODE);
        vncToken = jsonRoot.optString(VNC_TOKEN_TAG);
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
