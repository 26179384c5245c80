/*
 * Builds JSON settings messages and key-event frames for a remote virtual device and sends them
 * over one of two transports, chosen by SafeMobileApplication.sIsRmx2_0: UniaEngine when it is
 * set, otherwise raw bytes written through UniaService. Callers share one instance obtained from
 * getInstance. Each settings method that does not return early hands its JSON string to
 * writeSettingsMessage, which wraps it in a type-and-length frame on the UniaService path. Key
 * events reuse eventBuf and remember the last modifier state in oldModifiers, so modifier press
 * and release messages are produced only when that state changes between calls.
 */
package com.pelsavio.virdroid.vds;

import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.api.CryptoUtil;
import com.pelsavio.virdroid.service.UniaEngine;
import com.pelsavio.virdroid.service.UniaService;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualSettings {

	private static final String LOG_TAG = "VirtualSettings";
	
	private static final String SETTING_LOCALE = "locale";
	private static final String SETTING_DATETIME = "datetime";
	private static final String SETTING_TIMEZONE = "timezone";
	private static final String SETTING_AUTO_ROTATE = "auto-rotate";
	private static final String CIPHER_ALGORITHM = "Blowfish";

	public static final String SCREEN_LOCK = "screen_lock";
	public static final String SCREEN_LOCK_ACTION_TAG = "action";
	public static final String SCREEN_LOCK_ACTION_DONE = "done";
	
	public static final String LAUNCH_COVER = "launch_cover";
	
    public static final String LAUNCH_APP = "launch_app";
    public static final String TYPE = "type";
    public static final int TYPE_ACTIVITY = 0;
    public static final int TYPE_WEBCLIP = 1;
    public static final String PACKAGE_NAME = "package_name";
    public static final String CLASS_NAME = "class_name";
    public static final String EXTRAS = "extras";
    public static final String WEBCLIP_URL = "webclip_url";

	public static final String CHANGE_MODE = "change_mode";
	public static final String MODE = "mode";
	public static final int MODE_SPEED = 0;
	public static final int MODE_QUALITY = 1;

	public static final int MSG_TYPE_KEY_EVENT = 4;

	/**
	 * Bits tested against writeKeyEvent's metaState to decide which modifier keysyms to press or
	 * release.
	 */
	public static final int CTRL_MASK = 1<<2;
	public static final int SHIFT_MASK = 1;
	static final int META_MASK = 0;
	static final int ALT_MASK = 1<<1;

	/**
	 * Each message is 8 bytes; one call writes at most one key message plus one message per
	 * changed modifier.
	 */
	private byte[] eventBuf = new byte[72];
	/**
	 * Count of valid bytes in eventBuf for the current call; it is reset at the start of each
	 * UniaService-path writeKeyEvent.
	 */
	private int eventBufLen;
	/**
	 * Modifier bits last sent; only bits that differ from the new state produce press or release
	 * messages.
	 */
	private int oldModifiers = 0;

	private static VirtualSettings mInstance = null;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static VirtualSettings getInstance() {
		if (mInstance == null) {
			mInstance = new VirtualSettings();
		}
		return mInstance;
	}

    /**
     * Sends one message that combines a fixed timezone, the current date-time, locale, auto-rotate
     * off, quality mode and a preset encoded screen_lock value.
     */
    public void syncSettings() {

		JSONObject settings = new JSONObject();

		try {
			settings.put(SETTING_TIMEZONE, "Asia/Shanghai");
			settings.put(SETTING_DATETIME, getDateTime());
			settings.put(SETTING_LOCALE, "en_US");
			settings.put(SETTING_AUTO_ROTATE, "0");

			JSONObject changeMode = new JSONObject();
			try {
				changeMode.put(MODE, MODE_QUALITY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// change_mode is nested, so it appears as {"mode":1} inside the settings object.
			settings.put(CHANGE_MODE, changeMode);

			String encodePwd = "eyJhY3Rpb24iOiJzZXQiLCJwYXNzd29yZCI6IiIsInBhc3N3b3JkX3F1YWxpdHkiOjB9";
			settings.put(SCREEN_LOCK, encodePwd);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// If an earlier put failed, the partly filled object is still sent.
		writeSettingsMessage(settings.toString());

		Log.d(LOG_TAG, "Ready to send message:" + settings.toString() +", length="
				+ settings.toString().length());
	}
	
	public void launchCover(int isOn) {
		try {
			JSONObject settings = new JSONObject();
			// The flag is sent as a string, so 0 becomes "0"; on a JSON error nothing is sent, but
			// the log line below still runs.
			settings.put(LAUNCH_COVER, String.valueOf(isOn));
			
			writeSettingsMessage(settings.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "Ready to send on pause message.");
	}

    public void notifySetLockscreenDone() {
		JSONObject syncInfo = new JSONObject();
		try {
			syncInfo.put(SCREEN_LOCK_ACTION_TAG, SCREEN_LOCK_ACTION_DONE);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			JSONObject settings = new JSONObject();
			String str = syncInfo.toString();
			// The screen_lock value is the unwrapped Base64 of {"action":"done"}.
			settings.put(SCREEN_LOCK, Base64.encodeToString(str.getBytes(), Base64.NO_WRAP));

			writeSettingsMessage(settings.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * For TYPE_ACTIVITY, appName is "package" or "package:class"; for TYPE_WEBCLIP it is the URL.
	 * Any other type returns without sending.
	 */
	public void launchApp(String appName, int appType) {
        Log.d(LOG_TAG, "in launchApp, app name " + appName);

        JSONObject appInfo = new JSONObject();

        try {
            appInfo.put(TYPE, appType);

            JSONObject extrasObject;
            String extrasStr;
            switch (appType) {
            case TYPE_ACTIVITY:
                // Example: "com.a:Main" gives ["com.a", "Main"]; any part after a second colon is
                // ignored.
                String[] pkgClsName = appName.split(":");
                if (pkgClsName == null || pkgClsName.length < 1) {
                    Log.e(LOG_TAG, "in launchApp, pkgClsName is null ");
                    return;
                }
                appInfo.put(PACKAGE_NAME, pkgClsName[0]);

                if (pkgClsName.length >= 2) {
                    extrasObject = new JSONObject();
                    extrasObject.put(CLASS_NAME, pkgClsName[1]);

                    // The class name is sent only in encrypted form: Blowfish keyed with the VNC
                    // token bytes, then Base64 with line wrapping (DEFAULT), unlike the NO_WRAP
                    // outer encoding. Without a CryptoUtil the whole launch is dropped.
                    CryptoUtil cryptoUtil = SafeMobileApplication.sCryptoUtil;
                    if (cryptoUtil == null) {
                        return;
                    }

                    String vncToken = cryptoUtil.getVncToken();
                    SecretKeySpec key = new SecretKeySpec(vncToken.getBytes(), CIPHER_ALGORITHM);
                    Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    extrasStr = Base64.encodeToString(cipher.doFinal(
                            extrasObject.toString().getBytes()), Base64.DEFAULT);
                    appInfo.put(EXTRAS, extrasStr);
                }

                break;

            case TYPE_WEBCLIP:
                appInfo.put(WEBCLIP_URL, appName);
                break;

            default:
                return;
            }

            JSONObject settings = new JSONObject();
            // The complete appInfo JSON, including type, becomes the Base64 value of launch_app.
            settings.put(LAUNCH_APP, Base64.encodeToString(appInfo.toString().getBytes(),
                    Base64.NO_WRAP));

            writeSettingsMessage(settings.toString());
            Log.d(LOG_TAG, "Send command to launch app " + appInfo.toString());
        } catch (Exception e) {
            // Failures in cipher lookup, key setup or encryption end here, before anything is
            // sent.
            e.printStackTrace();
        }
    }
	
	private String getDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss:");
		// Formats local time with the pattern, which ends in a colon, and then appends the literal
		// "24".
		return sdf.format(new Date()) + "24";
	}

	private void writeSettingsMessage(String message) {
		// Null or empty messages are dropped without logging.
		if (message == null || message.isEmpty()) {
			return;
		}

		Log.d(LOG_TAG, "settings message: " + message);

        if (SafeMobileApplication.sIsRmx2_0) {
            UniaEngine.sendSettingMsg(message);
        } else {
    		/* send message to UniaService to handle */
    		int MSG_TYPE_SETTINGS = 203;
    		// 203 does not fit in a signed byte, so it is stored as -53, which has the same bit
    		// pattern 0xCB.
    		byte msgType = (byte)MSG_TYPE_SETTINGS;
    		// Counts encoded bytes in the platform default charset, so multibyte text gives more
    		// than message.length().
    		int msgLen   = message.getBytes().length;

    		// Frame layout: 1 type byte, a 4-byte big-endian length, then the payload; a 10-byte
    		// message gives a 15-byte frame.
    		ByteBuffer buf = ByteBuffer.allocate(5 + msgLen);
    		buf.put(msgType);
    		buf.putInt(msgLen);
    		buf.put(message.getBytes(), 0, msgLen);

    		// position() equals 5 + msgLen because the buffer was filled exactly.
    		UniaService.getInstance().writeData(buf.array(), buf.position());
        }
	}

	/** 
	 * Support modifiers only for RMX 1.0 
	 * */
	public void writeKeyEvent(int keySym, int metaState, boolean down) {
		// On press, modifier changes are sent before the key; on release, the key goes first and
		// passing 0 then releases every held modifier. A keySym of 0 sends only modifier messages.
		// The UniaEngine path ignores metaState.
		Log.d(LOG_TAG, "key event, key: " + keySym + ", metaState: " + metaState + ", down: " + down);

		if (SafeMobileApplication.sIsRmx2_0) {
			UniaEngine.sendKeyEvent(keySym, down);
		} else {
    		eventBufLen = 0;
    		if (down) {
    			prepareModifierKeyBuffer(metaState);
    		}

    		if (keySym != 0x0000) {
    			prepareKeyBuffer(keySym, down);
    		}

    		if (!down) {
    			prepareModifierKeyBuffer(0);
    		}

    		UniaService.getInstance().writeData(eventBuf, eventBufLen);
		}
	}

	private void prepareKeyBuffer(int keysym, boolean down) {

		/* key event message: type, down flag, two padding bytes, keysym */
		eventBuf[eventBufLen++] = (byte)(MSG_TYPE_KEY_EVENT & 0xff);
		eventBuf[eventBufLen++] = (byte)((down? 1 : 0) & 0xff);
		eventBuf[eventBufLen++] = (byte)((0x00 >> 8) & 0xff);
		eventBuf[eventBufLen++] = (byte)(0x00 & 0xff);
		eventBuf[eventBufLen++] = (byte)((keysym >> 24) & 0xff);
		eventBuf[eventBufLen++] = (byte)((keysym >> 16) & 0xff);
		eventBuf[eventBufLen++] = (byte)((keysym >> 8) & 0xff);
		eventBuf[eventBufLen++] = (byte)(keysym & 0xff);
	}

	private void prepareModifierKeyBuffer(int modifiers) {
		// Example: old 0 and new CTRL|SHIFT (5) press Control_L then Shift_L; the new value is
		// then stored as the baseline.
		if ((modifiers & CTRL_MASK) != (oldModifiers & CTRL_MASK)) {
			prepareKeyBuffer(0xFFE3, (modifiers & CTRL_MASK) != 0); // Control_L
		}
		if ((modifiers & SHIFT_MASK) != (oldModifiers & SHIFT_MASK)) {
			prepareKeyBuffer(0xFFE1, (modifiers & SHIFT_MASK) != 0); // Shift_L
		}
		if ((modifiers & META_MASK) != (oldModifiers & META_MASK)) {
			prepareKeyBuffer(0xFFE7, (modifiers & META_MASK) != 0); // Meta_L
		}
		if ((modifiers & ALT_MASK) != (oldModifiers & ALT_MASK)) {
			prepareKeyBuffer(0xFFE9, (modifiers & ALT_MASK) != 0); // Alt_L
		}

		oldModifiers = modifiers;
	}
}
