/*
 * Builds the sync-password request body from a user name and token given to the constructor. The
 * lock type is fixed at 0, the hash at "none" and demo_flag at 0. getRequestURL gives the sync URL
 * from the shared config, and parsing is not supported.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncPasswordRequestData implements RequestDataTypeInterface {

    private static final String USERNAME_TAG = "username";
    private static final String PASSWORD_TYPE_TAG = "lock_pw_type";
    private static final String PASSWORD_HASH_TAG = "lock_pw_hash";
    private static final String TOKEN_TAG = "token";

    private String username;
    private int passwordType;
    private String passwordHash;
    private String token;

    /**
     * passwordType and passwordHash have no setters, so every instance sends type 0 and hash
     * "none".
     */
    public SyncPasswordRequestData(String username, String token) {
        this.username = username;
        this.passwordType = 0;
        this.passwordHash = "none";
        this.token = token;
    }

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        // A null username or token is dropped from the output by put rather than sent as a value.
        jsonRoot.put(USERNAME_TAG, username);
        jsonRoot.put(PASSWORD_TYPE_TAG, passwordType);
        jsonRoot.put(PASSWORD_HASH_TAG, passwordHash);
        jsonRoot.put(TOKEN_TAG, token);
        jsonRoot.put(DEMO_TAG, 0);
        return jsonRoot;
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getRequestURL() {
        return SafeMobileApplication.sURLConfig.getSyncPasswordURL();
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
