/*
 * Holds the process-wide single-app launch state in an eagerly created singleton: a mode flag and
 * a raw JSON string. getSingleAppPackageName parses that string again on each call to read
 * "package_name", so setSingleAppPackageInfo must be called first for the name to be non-empty.
 */
package com.pelsavio.virdroid.launcher;

import org.json.JSONObject;

public class LunchModeManager {
    public static enum LunchMode {
        COURT, DEFAULT
    }

    private static LunchModeManager mInstance = new LunchModeManager();
    private String singleAppParams;
    private boolean bSingleMode = false;

    private LunchModeManager() {
    }

    public static class CourtInfo {
        public String courtCode, courtName;
    }

    public static LunchModeManager getInstance() {
        return mInstance;
    }

    public boolean isSingleAppMode() {
        return bSingleMode;
    }

    public void setSingleAppMode(boolean single) {
        bSingleMode = single;
    }

    /**
     * Any parse failure is caught and logged, leaving the result as ""; optString also returns ""
     * when the key is absent.
     */
    public String getSingleAppPackageName() {
        String packageName = "";
        try {
            JSONObject o = new JSONObject(getSingleAppPackageInfo());
            packageName = o.optString("package_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public String getSingleAppPackageInfo() {
        return singleAppParams;
    }

    public void setSingleAppPackageInfo(String packageInfo) {
        singleAppParams = packageInfo;
    }
}
