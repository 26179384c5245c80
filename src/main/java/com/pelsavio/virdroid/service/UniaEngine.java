/*
 * Java side of a native engine. The native methods cover setup, connecting, reconnecting and
 * sending input and data. The plain instance methods mostly only log. onFinishConnect pushes
 * settings through VirtualSettings, onUniaImageReady records the first-image time in LoginManager,
 * and onDisconnect clears LoginManager's connected flag and then ends the process.
 */
package com.pelsavio.virdroid.service;

import android.util.Log;

import com.pelsavio.virdroid.api.LoginManager;
import com.pelsavio.virdroid.vds.VirtualSettings;

public class UniaEngine {
	public static final String TAG = "UniaEngine";
	public UniaEngine(){
		Log.i(TAG, "UniaEngine construct");
	}
	public native boolean init();
	public native boolean deinit();
	/**
	 * The phone size and the maximum size are each given as a width (x) followed by a height (y).
	 */
	public native void initCtx(int in_phone_wid/*x*/, int in_phone_hei/*y*/, int in_max_wid/*x*/, int in_max_hei/*y*/);
	public native void connect(String ip_str, int port, String token, String gw_ip_str, int gw_port, int keep_alive_time);
	public native void disconnect();
	public native boolean reconnect();
	public native void rmxConnect(String ip_str, int port, String token, String gw_ip_str, int gw_port,  boolean chunk_encode);
	public native void rmxDisconnect();	
	public native boolean isEngineEnd();
	public native int waitForStartApp(int timeout_sec);
	public native void readyToStartApp(); 
	public native int getTransormedPointer(int code, int value);
	public native void writeData(byte[] data, int size);
	public static native void sendRawData(byte channel, byte[] data);
	public static native void sendKeyEvent(int keyCode, boolean isDownAction);
	public static native void sendSettingMsg(String settings);	
	public static native void sendQemuMsg(int type, String message);	
	public static native void sendMotionEvent(int action, String data, long what);
	
	public void onStartConnect(){
		Log.d(TAG, "onStartConnect");
	}
	
	public void onFinishConnect(){
		Log.d(TAG, "onFinishConnect");		
		VirtualSettings.getInstance().syncSettings();
	}
	
	/**
	 * Returns true for every channel and message; it only logs them.
	 */
	public boolean handleVirtualDeviceMessage(int channel, String message){
		Log.d(TAG, "handleVirtualDeviceMessage channel=" + channel +",msg=" + message);
		return true;
	}
	
	/**
	 * Every disconnect reason ends the whole process with exit status 1, and the flag is cleared
	 * just before that. No caller code after this runs.
	 */
	public void onDisconnect(int reason){
		Log.d(TAG, "onDisconnect, reason is " + reason);
		LoginManager.getInstance().mIsConnected = false;
		System.exit(1);
	}
	
	public void onUniaImageReady(){
		Log.d(TAG, "onUniaImageReady");
		LoginManager.getInstance().setFirstImageTime();
	}

	public void onNetworkSlow(int reason){
		Log.d(TAG, "onNetworkSlow: " + reason);
	}

	public void onNetworkQualityChange(int quality) {
		Log.d(TAG, "onNetworkQualityChange: " + quality);
	}
}
