/*
 * Common contract for the JSON payload classes: parse from a JSONObject, build one, and a check
 * hook. UNKNOWN_CODE is the fallback when a reply has no code.
 */
package com.pelsavio.virdroid.dtd;

import org.json.JSONException;
import org.json.JSONObject;

public interface DataTypeInterface {

    final static int UNKNOWN_CODE = -1;

    public void parseJSON(JSONObject jsonRoot) throws JSONException;

    public JSONObject toJSON() throws JSONException;

    public boolean check();

}
