/*
 * Builds the JSON body for a change-password request. The caller sets the user name and the old
 * and new passwords through the setters, then calls toJSON to get an object keyed username,
 * oldpasswd and newpasswd. getRequestURL names the endpoint. The object is write-only, and
 * parseJSON throws.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequestData implements RequestDataTypeInterface {

    private static final String USERNAME_TAG = "username";
    private static final String OLD_PASSWORD_TAG = "oldpasswd";
    private static final String NEW_PASSWORD_TAG = "newpasswd";

    private String username;
    private String mOldPassword;
    private String mNewPassword;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Unset fields are null, and JSONObject.put with a null value removes the key, so an unset
        // field is simply absent from the output.
        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put(USERNAME_TAG, username);
        jsonRoot.put(OLD_PASSWORD_TAG, mOldPassword);
        jsonRoot.put(NEW_PASSWORD_TAG, mNewPassword);
        return jsonRoot;
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getRequestURL() {
        // The URL comes from the shared static SafeMobileApplication.sURLConfig, not from any
        // state of this object.
        return SafeMobileApplication.sURLConfig.getChangePasswordURL();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOldPassword(String oldPassword) {
        this.mOldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.mNewPassword = newPassword;
    }
}
