/*
 * Reply type with no fields: parseJSON ignores its input, even null, and stores nothing. toJSON
 * throws, and check returns true.
 */
package com.pelsavio.virdroid.dtd;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncPasswordResponseData implements DataTypeInterface {

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {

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
