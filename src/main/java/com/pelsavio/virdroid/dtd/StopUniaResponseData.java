/*
 * Parses a stop reply into a result code and a detail message; it cannot be serialized.
 */
package com.pelsavio.virdroid.dtd;

import org.json.JSONException;
import org.json.JSONObject;

public class StopUniaResponseData implements DataTypeInterface {

    private static final String CODE_TAG = "code";
    private static final String MSG_TAG = "detail";

    private int code;
    private String msg;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        // Null input is reported as JSONException rather than a NullPointerException.
        if (jsonRoot == null) {
            throw new JSONException("null json object");
        }
        // A missing code reads as UNKNOWN_CODE (-1), and a missing detail reads as an empty
        // string.
        code = jsonRoot.optInt(CODE_TAG, DataTypeInterface.UNKNOWN_CODE);
        msg = jsonRoot.optString(MSG_TAG);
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
}
