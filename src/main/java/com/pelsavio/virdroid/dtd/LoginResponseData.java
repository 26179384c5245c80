/*
 * Parses the login reply: result code and message, session token and expiry, the unia and VNC
 * token values, and a list of AppInfo entries with absolute icon URLs. It also reads the lock
 * password type and hash and a wallpaper URL. Relative paths are made absolute by prefixing the
 * base URL from the shared URL config and a slash. Only parsing is supported, and the getters
 * expose the results.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.launcher.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseData implements DataTypeInterface {

    private static final String CODE_TAG = "code";
    private static final String MSG_TAG = "detail";
    private static final String TOKEN_TAG = "token";
    private static final String EXPIRE_DATE_TAG = "expire_date";
    private static final String UNIA_TAG = "unia";
    private static final String DISPLAY_TAG = "display";
    private static final String VNC_TOKEN_TAG = "vnc_token";
    private static final String APP_INFO_TAG = "app_info";
    private static final String APP_ICON_URL_TAG = "icon";
    private static final String APP_NAME_TAG = "name";
    private static final String PACKAGE_NAME_TAG = "package";
    private static final String LOCK_PASSWORD_TYPE_TAG = "lock_pw_type";
    private static final String LOCK_PASSWORD_HASH_TAG = "lock_pw_hash";
    private static final String WALLPAPER_TAG = "wall_paper";

    private int mCode;
    private String mMsg;
    private String mToken;
    private String mExpireDate;
    private String mUnia;
    private String mVncToken;
    /**
     * The list is created once per instance and only appended to by parseJSON, so a second parse
     * adds to the entries of the first.
     */
    private List<AppInfo> iconInfoList = new ArrayList<AppInfo>();
    private String wallpaperUrl;
    private int passwordQuality;
    private String passwordHash;
    private String salt;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        if (jsonRoot == null) {
            throw new JSONException("null json object");
        }
        // A missing code becomes UNKNOWN_CODE (-1), and missing string keys become an empty
        // string.
        mCode = jsonRoot.optInt(CODE_TAG, DataTypeInterface.UNKNOWN_CODE);
        mMsg = jsonRoot.optString(MSG_TAG);
        mToken = jsonRoot.optString(TOKEN_TAG);
        mExpireDate = jsonRoot.optString(EXPIRE_DATE_TAG);
        mUnia = jsonRoot.optString(UNIA_TAG);
        // isNull is true for a missing key and for a JSON null, so mVncToken is null in both cases
        // and holds the token text otherwise.
        if (jsonRoot.isNull(VNC_TOKEN_TAG)) {
            mVncToken = null;
        } else {
            mVncToken = jsonRoot.optString(VNC_TOKEN_TAG);
        }
        // Each app_info element must be an object. Otherwise getJSONObject throws partway through,
        // and the entries already added stay in the list.
        JSONArray appInfo = jsonRoot.optJSONArray(APP_INFO_TAG);
        if (appInfo != null) {
            for (int i = 0; i < appInfo.length(); i++) {
                AppInfo iconInfo = new AppInfo();
                JSONObject item = appInfo.getJSONObject(i);
                iconInfo.title = item.optString(APP_NAME_TAG);
                // The icon path is joined to the base URL with a slash: base B and icon img/a.png
                // give B/img/a.png.
                iconInfo.iconUrl = SafeMobileApplication.sURLConfig.getURL() + "/" + item.optString(APP_ICON_URL_TAG);
                iconInfo.packageName = item.optString(PACKAGE_NAME_TAG);
                iconInfoList.add(iconInfo);
            }
        }
        // lock_pw_type falls back to -1 when absent, unlike most ints here, so a missing type can
        // be told apart from type 0.
        passwordQuality = jsonRoot.optInt(LOCK_PASSWORD_TYPE_TAG, -1);
        passwordHash = jsonRoot.optString(LOCK_PASSWORD_HASH_TAG);
        // Unlike the policy reply, the wallpaper URL is always built. A missing wall_paper still
        // gives the base URL plus a trailing slash, never null.
        wallpaperUrl = SafeMobileApplication.sURLConfig.getURL() + "/" + jsonRoot.optString(WALLPAPER_TAG);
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
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getToken() {
        return mToken;
    }

    public String getExpireDate() {
        return mExpireDate;
    }

    public String getUnia() {
        return mUnia;
    }

    public String getVncToken() {
        return mVncToken;
    }

    public List<AppInfo> getIconInfoList() {
        return iconInfoList;
    }

    public String getWallPaperUrl() {
        return wallpaperUrl;
    }

    public int getPasswordQuality() {
        return passwordQuality;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getSalt() {
        return salt;
    }

}
