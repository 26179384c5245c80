/*
 * Builds a policy request whose body holds the user name and a fixed en_US locale. The policy type
 * given to the constructor only chooses which URL getRequestURL returns. Parsing is not supported.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPolicyRequestData implements RequestDataTypeInterface{

    private static final String USERNAME_TAG = "username";
    private static final String LOCALE_TAG = "locale";

    public static final int POLICY_TYPE_WALLPAPER = 1;
    public static final int POLICY_TYPE_APP_DEPLOY = 2;

    private String username;
    /**
     * Selects the endpoint. The initializer 0 is always overwritten by the only constructor.
     */
    private int policyType = 0;

    public GetPolicyRequestData(int policyType) {
        this.policyType = policyType;
    }

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put(USERNAME_TAG, username);
        // The locale is always en_US and is not taken from the device.
        jsonRoot.put(LOCALE_TAG, "en_US");
        return jsonRoot;
    }


    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getRequestURL() {
        // POLICY_TYPE_WALLPAPER (1) picks the wallpaper URL. The value 2 and any other value, for
        // example 0 or 7, get the policy URL.
        switch (this.policyType) {
            case POLICY_TYPE_WALLPAPER:
                return SafeMobileApplication.sURLConfig.getWallpaperURL();
            case POLICY_TYPE_APP_DEPLOY:
                return SafeMobileApplication.sURLConfig.getPolicyURL();
            default:
                return SafeMobileApplication.sURLConfig.getPolicyURL();
        }
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
