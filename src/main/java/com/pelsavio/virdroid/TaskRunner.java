/*
 * Runs one scripted load test on its own thread. After an initial Utils.wait4Time(10) delay, run
 * picks the test by exact suite name and does nothing for an unrecognised name. The tests pick
 * apps from SafeMobileApplication.sPolicyResponseData, so that data must be set and hold at least
 * one app before the thread starts. They drive the session through UniaService, Utils and
 * LoginManager. A package name that is an http or https URL is launched as a web clip, and any
 * other name as an activity.
 */
package com.pelsavio.virdroid;

import android.util.Log;

import com.pelsavio.virdroid.api.LoginManager;
import com.pelsavio.virdroid.launcher.AppInfo;
import com.pelsavio.virdroid.service.UniaService;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.vds.VirtualSettings;

import java.util.List;
import java.util.Random;

public class TaskRunner extends Thread {

    private static final String TAG = "TaskRunner";
	private String mTestSuite;
	
	public TaskRunner(String testSuite) {
		mTestSuite = testSuite;
	}
	
	public void run() {
		
		Utils.wait4Time(10);
		
		// mTestSuite must be non-null, because equals is called on it.
		if (mTestSuite.equals("superlab")) {
			runSuperlabTest();
		} else if (mTestSuite.equals("superlab2")) {
			runSuperlabTest2();
		} else if (mTestSuite.equals("performance1")) {
			runPerformanceTest1();
		} else if (mTestSuite.equals("performance2")) {
			runPerformanceTest2();
		}
    }
	
	public void runSuperlabTest() {
		
		Log.i(TAG, "------------------- VMI server super lab test -------------------");
		
		UniaService uniaService = UniaService.getInstance();

		Random ran = new Random();
		
		List<AppInfo> iconInfoList = SafeMobileApplication.sPolicyResponseData.getIconInfoList();
		int size = iconInfoList.size();
		
		int appIndex = 0;
		int appType = 0;
		
		// Repeats launch, wait, return to the launcher and wait again. Only the connection check
		// before each launch ends the loop.
		while(true) {
			// Randomly pick an app to launch
			appIndex = ran.nextInt(size);
			String appName = iconInfoList.get(appIndex).packageName;
    		if (appName.startsWith("http://") ||
    			appName.startsWith("https://")) {
    			appType = VirtualSettings.TYPE_WEBCLIP;
    		} else {
    			appType = VirtualSettings.TYPE_ACTIVITY;
    		}
            								
            // Step 1: Launch an app
			if (!uniaService.isConnected()) {
				Log.e(TAG, "UNIA connection is broken! Exit now...");
				break;
			}
			
			Utils.launchApp(appName, appType);
			
            // Step 2: Wait for 20 to 40 seconds
            Utils.waitRandomTime(20, 40);
            
            // Step 3: Back to Launcher
            Utils.back2Launcher();
            
            // Step 4: Wait for 10 to 15 seconds
            Utils.waitRandomTime(10, 15);
		}
	}
	
	/**
	 * Runs a single cycle: one random app, a long stay, a return to the launcher, then
	 * stopUnia(true). The launch is skipped when the connection is down, but the waits and
	 * stopUnia still run.
	 */
	public void runSuperlabTest2() {
		
		Log.i(TAG, "------------------- VMI server super lab test 2 -------------------");
		
		UniaService uniaService = UniaService.getInstance();

		Random ran = new Random();
		
		List<AppInfo> iconInfoList = SafeMobileApplication.sPolicyResponseData.getIconInfoList();
		int size = iconInfoList.size();
		
		int appIndex = 0;
		int appType = 0;
		
		appIndex = ran.nextInt(size);
		String appName = iconInfoList.get(appIndex).packageName;
		if (appName.startsWith("http://") ||
			appName.startsWith("https://")) {
			appType = VirtualSettings.TYPE_WEBCLIP;
		} else {
			appType = VirtualSettings.TYPE_ACTIVITY;
		}
		
        // Step 1: Launch an app
		if (uniaService.isConnected()) {
			Utils.launchApp(appName, appType);
		}
		
        // Step 2: Wait for 10 to 30 minutes
        Utils.waitRandomTime(600, 1800);
        
        // Step 3: Back to Launcher
        Utils.back2Launcher();
        
        // Step 4: Wait for 10 seconds
        Utils.wait4Time(10);
        
        // Step 5: Disconnect VMI server
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.stopUnia(true);
        
        // Step 6: Wait for 30 seconds
        Utils.wait4Time(30);
	}
	
	public void runPerformanceTest1() {
		Log.i(TAG, "------------------- VMI Server Performance Test 1 -------------------");
	}
	
	/**
	 * Launches one random app if connected and returns at once, leaving that app open.
	 */
	public void runPerformanceTest2() {
		Log.i(TAG, "------------------- VMI Server Performance Test 2 -------------------");
		
		UniaService uniaService = UniaService.getInstance();

		Random ran = new Random();
		
		List<AppInfo> iconInfoList = SafeMobileApplication.sPolicyResponseData.getIconInfoList();
		int size = iconInfoList.size();
		
		int appIndex = 0;
		int appType = 0;
		
		appIndex = ran.nextInt(size);
		String appName = iconInfoList.get(appIndex).packageName;
		if (appName.startsWith("http://") ||
			appName.startsWith("https://")) {
			appType = VirtualSettings.TYPE_WEBCLIP;
		} else {
			appType = VirtualSettings.TYPE_ACTIVITY;
		}
		
        // Step 1: Launch an app
		if (uniaService.isConnected()) {
			Utils.launchApp(appName, appType);
		}
	}
}
