/*
 * Unit tests of the request and response data types: the defaults parseJSON gives for missing
 * fields, how values are normalised, and the URLs requests build. portal sets the shared URL
 * configuration once for the class, a gateway at portal.example:8443 with the portal path, and
 * every URL assertion depends on it.
 */
package com.pelsavio.virdroid.dtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.api.URLConfigGateway;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DtdTest {

    @BeforeClass
    public static void portal() {
        SafeMobileApplication.sURLConfig = URLConfigGateway.getInstance().setGateway("portal.example:8443");
        SafeMobileApplication.sURLConfig.setPathBase("/api/v1/portal/");
    }

    @Test
    public void configDefaults() throws JSONException {
        GetConfigResponseData cfg = new GetConfigResponseData();
        // Only a null package: each getter falls back to its default, such as a heartbeat of 15000
        // and an empty single-package string.
        cfg.parseJSON(new JSONObject("{\"package\":null}"));
        assertEquals(DataTypeInterface.UNKNOWN_CODE, cfg.getCode());
        assertEquals(15000, cfg.getHeartbeatInterval());
        assertTrue(cfg.canChangePassword());
        assertFalse(cfg.isSingleApp());
        assertEquals("", cfg.getSinglePackageInfo());
        assertEquals("", cfg.getUniaVersion());
        assertNull(cfg.getAuthParams());

        // Parsing again overwrites the same object; single_app 2 counts as true and the package
        // object is kept as its JSON text.
        cfg.parseJSON(new JSONObject("{\"code\":0,\"single_app\":2,\"package\":{\"package_name\":\"p\"},\"encryption\":3}"));
        assertTrue(cfg.isSingleApp());
        assertEquals(3, cfg.getEncryption());
        assertEquals("{\"package_name\":\"p\"}", cfg.getSinglePackageInfo());
    }

    @Test
    public void loginDefaultsAndApps() throws JSONException {
        LoginResponseData login = new LoginResponseData();
        // With no vnc_token, password quality or unia the defaults are null, -1 and "", and the
        // relative icon path is resolved against https and the gateway host.
        login.parseJSON(new JSONObject("{\"app_info\":[{\"name\":\"Mail\",\"package\":\"a.b:a.b.C\",\"icon\":\"i/m.png\"}],\"lock_pw_hash\":\"h\"}"));
        assertNull(login.getVncToken());
        assertEquals(-1, login.getPasswordQuality());
        assertEquals("h", login.getPasswordHash());
        assertEquals("", login.getUnia());
        assertEquals("a.b:a.b.C", login.getIconInfoList().get(0).packageName);
        assertEquals("https://portal.example:8443/i/m.png", login.getIconInfoList().get(0).iconUrl);
    }

    @Test
    public void checkUniaDefaultsAndNull() throws JSONException {
        CheckUniaResponseData check = new CheckUniaResponseData();
        check.parseJSON(new JSONObject());
        assertEquals(DataTypeInterface.UNKNOWN_CODE, check.getCode());
        // A missing vnc_token gives "" here, while LoginResponseData gives null.
        assertEquals("", check.getVncToken());
        // parseJSON(null) must throw JSONException: returning from the catch passes, reaching the
        // AssertionError fails.
        try {
            check.parseJSON(null);
        } catch (JSONException e) {
            return;
        }
        throw new AssertionError("a null response must not parse");
    }

    @Test
    public void policyWallpaperOnlyWhenGiven() throws JSONException {
        GetPolicyResponseData policy = new GetPolicyResponseData();
        // No wall_paper gives null rather than an empty string, and the icon list is empty rather
        // than null.
        policy.parseJSON(new JSONObject());
        assertNull(policy.getWallPaperUrl());
        assertTrue(policy.getIconInfoList().isEmpty());
    }

    @Test
    public void uniaRequestsSendUserAndTokenToTheirEndpoints() throws JSONException {
        CheckUniaRequestData check = new CheckUniaRequestData();
        check.setUsername("CORP\\alice");
        check.setToken("t0k");
        // JSON escapes the backslash, so CORP\alice is written with two.
        assertEquals("{\"username\":\"CORP\\\\alice\",\"token\":\"t0k\"}", check.toJSON().toString());
        assertEquals("https://portal.example:8443/api/v1/portal/chkunia", check.getRequestURL());

        StopUniaRequestData stop = new StopUniaRequestData();
        stop.setUsername("CORP\\alice");
        stop.setToken("t0k");
        assertEquals("t0k", stop.toJSON().getString("token"));
        // The stop request keeps the check's body and changes only the endpoint, chkunia to
        // stopunia.
        assertEquals("https://portal.example:8443/api/v1/portal/stopunia", stop.getRequestURL());
    }
}
