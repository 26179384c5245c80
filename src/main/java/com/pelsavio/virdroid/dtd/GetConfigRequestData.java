/*
 * Builds the get-config request body from the user name, with demo_flag fixed at 0, and pairs it
 * with the config URL from the shared URL config. Parsing is not supported.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GetConfigRequestData implements RequestDataTypeInterface {

    private static final String USERNAME_TAG = "username";

    private String username;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // demo_flag is always sent as 0. If username was never set, the put with null leaves the
        // username key out.
        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put(USERNAME_TAG, username);
        jsonRoot.put(DEMO_TAG, 0);
        return jsonRoot;
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getRequestURL() {
        return SafeMobileApplication.sURLConfig.getConfigURL();
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
