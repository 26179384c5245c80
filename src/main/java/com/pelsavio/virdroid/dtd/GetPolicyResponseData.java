/*
 * Parses a policy reply into a list of AppInfo entries and an optional wallpaper URL. The relative
 * icon and wallpaper paths are made absolute by prefixing the base URL from the shared URL config
 * and a slash. Serialization is not supported.
 */
package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.launcher.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPolicyResponseData implements DataTypeInterface {

    private static final String APP_INFO_TAG = "app_info";
    private static final String APP_ICON_URL_TAG = "icon";
    private static final String APP_NAME_TAG = "name";
    private static final String PACKAGE_NAME_TAG = "package";
    private static final String WALLPAPER_TAG = "wall_paper";

    /**
     * The list is created once per instance and only appended to, so parsing twice into the same
     * object accumulates entries.
     */
    private List<AppInfo> iconInfoList = new ArrayList<AppInfo>();
    private String wallpaperUrl;

    @Override
    public void parseJSON(JSONObject jsonRoot) throws JSONException {
        if (jsonRoot == null) {
            throw new JSONException("null json object");
        }

        // A missing or non-array app_info leaves the list empty. Each element must be a JSON
        // object, or getJSONObject throws partway through the loop and the entries already added
        // stay in the list.
        JSONArray appInfo = jsonRoot.optJSONArray(APP_INFO_TAG);
        if (appInfo != null) {
            for (int i = 0; i < appInfo.length(); i++) {
                AppInfo iconInfo = new AppInfo();
                JSONObject item = appInfo.getJSONObject(i);
                iconInfo.title = item.optString(APP_NAME_TAG);
                // For example, base B and icon img/a.png give B/img/a.png, while a missing icon
                // gives B/ with nothing after the slash.
                iconInfo.iconUrl = SafeMobileApplication.sURLConfig.getURL() + "/" + item.optString(APP_ICON_URL_TAG);
                iconInfo.packageName = item.optString(PACKAGE_NAME_TAG);
                iconInfoList.add(iconInfo);
            }
        }

        final String wallpaper = jsonRoot.optString(WALLPAPER_TAG);
        // Only a non-empty wall_paper sets the URL, so getWallPaperUrl stays null when the reply
        // has none.
        if (wallpaper != null && wallpaper.length() > 0) {
            this.wallpaperUrl = SafeMobileApplication.sURLConfig.getURL() + "/" +
                jsonRoot.optString(WALLPAPER_TAG);
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean check() {
        return true;
    }

    public List<AppInfo> getIconInfoList() {
        return iconInfoList;
    }

    public String getWallPaperUrl() {
        return wallpaperUrl;
    }

}
