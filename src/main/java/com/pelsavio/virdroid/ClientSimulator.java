/*
 * Starts a command-line client. main finds the directory of the running jar and loads the native
 * library from it. It then reads the server, user, password and test-suite options into the shared
 * instance and static fields, and starts the instance as a thread. Parsing finishes before start
 * is called, so run logs in with the parsed values and then connects UNIA through LoginManager.
 */
package com.pelsavio.virdroid;

import android.util.Log;

import com.pelsavio.virdroid.api.LoginManager;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ClientSimulator extends Thread {
	
	private String mServer;
	private String mUserName;
	private String mPassword;
	
	/**
	 * Static so that getTestSuite can return the value main set without needing a reference to the
	 * simulator.
	 */
	private static String mTestSuite = null;
	
	private static ClientSimulator mInstance = null;
	
    private static final String TAG = "ClientSimulator";
    
    /**
     * Directory of the running jar, with a trailing separator, filled in by main before the native
     * library path is built from it.
     */
    public static String sJarPath = null;
    public static String sNativeLibPath = null;
    
    /**
     * Set by main when the -t value starts with "performance", as performance1 and performance2
     * do.
     */
    public static boolean bPerformanceTest = false;

	public static ClientSimulator getInstance() {
		if (mInstance == null) {
			mInstance = new ClientSimulator();
		}
		
		return mInstance;
	}
	
	public static String getTestSuite() {
		return mTestSuite;
	}
    
    public static void main(String[] args) {
    	ClientSimulator simulator = ClientSimulator.getInstance();

    	// Obtain system properties
    	String path  = simulator.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
    	Log.i(TAG, path);
    	// Example: for a location of /data/local/tmp/sim.jar with no path separator, start is
    	// -1+1=0. The last slash is at index 15, so end is 16, which leaves /data/local/tmp/ with
    	// its trailing slash.
    	int start = path.lastIndexOf(System.getProperty("path.separator")) + 1;
    	int end = path.lastIndexOf(File.separator) + 1;
    	sJarPath = path.substring(start, end);
    	
    	// Now load the JNI library
        sNativeLibPath = sJarPath + "libvmi_client.so";

        // A failed load prints the stack trace and exits with status 1 before any option is
        // parsed.
        try {
			System.load(sNativeLibPath);
		} catch (UnsatisfiedLinkError e) {
			if (e != null) {
				e.printStackTrace();
				System.exit(1);
			}
		}
    	
    	// Parse command line parameters
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        
        Options options = new Options();
        options.addOption("s", "sa", true, "The IP address of VMI Secure Access");
        options.addOption("u", "username", true, "The login user name in format domain\\user");
        options.addOption("p", "password", true, "The login password");
        options.addOption("t", "testsuite", true, "The test suite (superlab, superlab2, performance1, performance2)");
        
        try {
            cmd = parser.parse(options, args);
            
            // An option that is not given leaves its field null, and run passes that null to
            // performLogin unchanged.
            if( cmd.hasOption('s') ) {
            	simulator.mServer = cmd.getOptionValue('s');
            }
            
            if( cmd.hasOption('u') ) {
            	simulator.mUserName = cmd.getOptionValue('u');
            }
            
            if( cmd.hasOption('p') ) {
            	simulator.mPassword = cmd.getOptionValue('p');
            }
            
            if( cmd.hasOption('t') ) {
            	mTestSuite = cmd.getOptionValue('t');
            	if (mTestSuite.startsWith("performance")) {
            		bPerformanceTest = true;
            	}
            }
        }
        catch(ParseException exp) {
            // An unknown option or a missing option value ends the process with status 1, so the
            // thread never starts.
            System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
            System.exit(1);
        }
        
        // Start to run client simulator
        simulator.start();
    }
    
    public void run() {
    	Log.i(TAG, "------------------- Start to run fake Android VMI client -------------------");
    	
    	// Start Login Manager
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.performLogin(mServer, mUserName, mPassword);
		loginManager.connectUnia();
    }
}
