/*
 * Static helpers that turn dotted version strings into comparable integers, use the shared
 * VirtualSettings instance to launch an app or send a key press and release, and block the calling
 * thread for fixed or randomized whole-second delays.
 */
package com.pelsavio.virdroid.util;

import android.util.Log;

import com.pelsavio.virdroid.vds.VirtualSettings;

import java.util.Random;

public class Utils {
	
	private static final String TAG = "Utils";
	
	/** 
	 * Turn uniaversion code string (major.minor.patch) to number
	 * (major * 1000000 + minor * 10000 + patch) for comparision 
	 * */
	public static int getUniaVersionCode(String version) {		
		try {
			String[] tmp = version.split("\\.");
			// Example: "2.3.15" gives 2*1000000 + 3*10000 + 15 = 2030015; the order holds only
			// while minor stays below 100 and patch below 10000.
			return Integer.parseInt(tmp[0]) * 1000000 + Integer.parseInt(tmp[1]) * 10000 + Integer.parseInt(tmp[2]);
		} catch (Exception e) {
			Log.e(TAG, "error in getUniaVersionCode", e);
		}	
		// Reached on null input, fewer than three parts or non-numeric parts.
		return 0;		
	}
	
	/**
	 * Three separate settings messages are sent in this order: the launch command, launch_cover
	 * with value 0, then the screen-lock done notice.
	 */
	public static void launchApp(String appName, int appType) {
    	VirtualSettings virtualSettings = VirtualSettings.getInstance();
    	virtualSettings.launchApp(appName, appType);
    	virtualSettings.launchCover(0);
		virtualSettings.notifySetLockscreenDone();
    } 
	
	public static void back2Launcher() {
    	VirtualSettings virtualSettings = VirtualSettings.getInstance();
    	Log.i(TAG, "send long press BACK key to let VMI client back to launcher");
		// The same keysym is sent as a press and then a release with no modifiers.
		virtualSettings.writeKeyEvent(0xffeb, 0x00000000, true);
		virtualSettings.writeKeyEvent(0xffeb, 0x00000000, false);
	}
	
	public static void wait4Time(int sec) {
		try {
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e){
			System.out.println("Get InterruptedException, err message:" + e.getMessage());
		}
	}

	public static void waitRandomTime(int baseDelay, int randomExtra) {
		Random random = new Random();
		// The delay in seconds falls in baseDelay to baseDelay + randomExtra - 1; randomExtra must
		// be positive, or nextInt throws IllegalArgumentException.
		int delay = baseDelay + random.nextInt(randomExtra);
		try {
			Thread.sleep(delay * 1000);
		} catch (InterruptedException e) {
			System.out.println("Get InterruptedException, err message:" + e.getMessage());
		}
	}
}
