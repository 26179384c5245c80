/*
 * Runs a scripted client login against a gateway as a chain of blocking network calls.
 * performLogin stores the credentials and points the shared URL config at the server, then
 * getConfig fetches the server settings and hands this singleton to the URL config's
 * onGetConfigSucceed. doAfterGetConfig builds the shared crypto helper from those settings; login
 * then authenticates, may sync the password, polls until the unia check succeeds, and fetches the
 * app-deploy policy. Each step publishes its result in static fields on SafeMobileApplication that
 * later steps read back, so the calls must run in this order.
 */
package com.pelsavio.virdroid.api;

import android.util.Log;

import com.pelsavio.virdroid.ClientSimulator;
import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TaskRunner;
import com.pelsavio.virdroid.dtd.CheckUniaRequestData;
import com.pelsavio.virdroid.dtd.CheckUniaResponseData;
import com.pelsavio.virdroid.dtd.GetConfigRequestData;
import com.pelsavio.virdroid.dtd.GetConfigResponseData;
import com.pelsavio.virdroid.dtd.GetPolicyRequestData;
import com.pelsavio.virdroid.dtd.GetPolicyResponseData;
import com.pelsavio.virdroid.dtd.LoginRequestData;
import com.pelsavio.virdroid.dtd.LoginResponseData;
import com.pelsavio.virdroid.dtd.StopUniaRequestData;
import com.pelsavio.virdroid.dtd.SyncPasswordRequestData;
import com.pelsavio.virdroid.launcher.LunchModeManager;
import com.pelsavio.virdroid.service.UniaService;
import com.pelsavio.virdroid.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    private final static String TAG = "LoginManager";

    public static final String FONT_DIR = "csrfonts";

    // singleton instance
    private static LoginManager mInstance = null;

    /**
     * Set only by connectUnia; stopUnia dereferences it, so connectUnia must have run first.
     */
    public UniaService mUniaService = null; 

    /**
     * Server and credentials stored by performLogin, then read by getConfig, doAfterGetConfig,
     * getAppsInfo and setFirstImageTime.
     */
    private String mServer;
    private String mUserName;
    private String mPassword;

    private int mAuthType = 0;

    /**
     * The values are distinct powers of two (1, 2, 4), so they can be OR-ed together as a bit
     * mask.
     */
    public static final int AUTH_TYPE_PASSWORD = 1;
    public static final int AUTH_TYPE_NTLM     = 2;
    public static final int AUTH_TYPE_OAUTH    = 4;

    /**
     * mCurrentAction becomes ACTION_LOGIN in performLogin and ACTION_CHECK_UNIA in
     * performCheckUnia.
     */
    private static final int ACTION_NONE            = -1;
    private static final int ACTION_LOGIN           = 0;
    private static final int ACTION_CHANGE_PASSWORD = 1;
    private static final int ACTION_CHECK_UNIA      = 2;

    private int mCurrentAction = ACTION_NONE;

    /**
     * Stays false until setFirstImageTime runs.
     */
    public boolean mIsConnected = false;

    /**
     * sBeforeLogin is the wall-clock HH:mm:ss taken just before the login request; the two longs
     * are epoch milliseconds that setFirstImageTime subtracts.
     */
    private String sBeforeLogin;
    private long tBeforeLogin, tAfterLogin;

    /******************************************    Public Methods    ***********************************************************/

    // get the singleton instance of LoginManager
    public static LoginManager getInstance() {
        // Created lazily on the first call; every later call returns that same object.
        if (mInstance == null) {
            mInstance = new LoginManager();
        }
        return mInstance;
    }

    /**
     * Stores the inputs, then runs getConfig synchronously through initCommonParam before
     * returning.
     */
    public void performLogin(String server, String userName,
            String password) {

        mServer = server;
        mUserName = userName;
        mPassword = password;
        mCurrentAction = ACTION_LOGIN;

        // this function will get config
        initCommonParam();
    }

    private void initCommonParam() {
        // sURLConfig is replaced first because getConfig later calls setPathBase and
        // onGetConfigSucceed on it.
        SafeMobileApplication.sURLConfig = URLConfigGateway.getInstance().setGateway(mServer);
        getConfig();
    }


    /*************************************    API Methods    ********************************************************/

    public void doAfterGetConfig() {
        // Needs sConfigResponseData from getConfig; the helper combines the server's encryption
        // type, salt and timestamp with the raw credentials.
        SafeMobileApplication.sCryptoUtil = 
                CryptoUtil.getInstance(SafeMobileApplication.sConfigResponseData.getEncryption(), 
                mUserName, 
                mPassword, 
                SafeMobileApplication.sConfigResponseData.getSalt(), 
                SafeMobileApplication.sConfigResponseData.getTimestamp());
        // With NTLM encryption, Network is also switched to NTLM using the raw credentials before
        // login sends its request.
        if (SafeMobileApplication.sConfigResponseData.getEncryption() == CryptoUtil.TYPE_NTLM) {
            Network.useNTLM(true, mUserName, mPassword);
        }

        login();
    }

    /**
     * JSON errors are printed and ignored: a failed serialization sends a null body, and a failed
     * parse still publishes the partly filled result.
     */
    public void getConfig() {

        GetConfigRequestData req = new GetConfigRequestData();
        req.setUsername(mUserName);

        GetConfigResponseData result = new GetConfigResponseData();

        JSONObject json = null;

        try {
            json = req.toJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "request the cfg API");
        JSONObject responseJson = Network.getInstance().requestJSON(req.getRequestURL(), json);
        try {
            result.parseJSON(responseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flag is true when the numeric version code is at least 5011203; a code of 5011202
        // leaves it false.
        SafeMobileApplication.sIsRmx2_0 = (Utils.getUniaVersionCode(result.getUniaVersion()) >= 5011203);

        SafeMobileApplication.sConfigResponseData = result;

        String uniaVersion = result.getUniaVersion();

        SafeMobileApplication.setUniaVersion(uniaVersion);

        // The path base comes from the response before onGetConfigSucceed is called below.
        SafeMobileApplication.sURLConfig.setPathBase(result.getUrl());

        mAuthType = result.getAuthType();

        // be sure the lunch mode has been set up .
        LunchModeManager.getInstance().setSingleAppMode(result.isSingleApp());
        // Package info is stored only in single-app mode; otherwise it is left as it was.
        if (result.isSingleApp()) {
            LunchModeManager.getInstance().setSingleAppPackageInfo(result.getSinglePackageInfo());    
        }

        SafeMobileApplication.sURLConfig.onGetConfigSucceed(mInstance, result.getServer());
    }

    /**
     * Needs sCryptoUtil from doAfterGetConfig; the user name comes from that helper and the
     * password is sent encrypted.
     */
    public void login() {

        LoginRequestData loginRequestData = new LoginRequestData();

        loginRequestData.setUsername(SafeMobileApplication.sCryptoUtil.getUsername());
        loginRequestData.setPassword(SafeMobileApplication.sCryptoUtil.encryptPassword());

        LoginResponseData result = new LoginResponseData();
        JSONObject json = null;

        try {
            json = loginRequestData.toJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "request the login API");
        // Both timestamps are taken just before the request, so the interval logged later covers
        // the login call itself.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sBeforeLogin = sdf.format(new Date());
        tBeforeLogin = System.currentTimeMillis();
        JSONObject responseJson = Network.getInstance().requestJSON(loginRequestData.getRequestURL(), json);
        try {
            result.parseJSON(responseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SafeMobileApplication.sLoginResponseData = result;

        SafeMobileApplication.sURLConfig.onDoAfterGetConfigSucceed();

        // The token is always decrypted and stored; the VNC token only when present, and a
        // successful unia check overwrites it.
        SafeMobileApplication.sCryptoUtil.setToken(SafeMobileApplication.sCryptoUtil.decrypt(result.getToken()));
        if (result.getVncToken() != null) 
            SafeMobileApplication.sCryptoUtil.setVncToken(SafeMobileApplication.sCryptoUtil.decrypt(result.getVncToken()));

        // Missing or empty unia info ends the process with status 1.
        if (result.getUnia() == null || result.getUnia().isEmpty()) {
            Log.e(TAG, "Login Error: cannot found valid unia info in the reponse data of login request");
            System.exit(1);
        }

        // A password quality above zero triggers syncPassword, which sends back the token just
        // stored, re-encrypted.
        if (result.getPasswordQuality()  > 0) {
            syncPassword();
        }

        //Wait unia get ready
        if(!performCheckUnia()) {
            // Reached after up to 40 failed attempts about a second apart; the process then exits
            // with status 1.
            Log.e(TAG, "Unia is still not ready after 40 seconds!!!");
            System.exit(1);
        } else{
            // On success, getAppsInfo fills sPolicyResponseData before login returns.
            Log.i(TAG, "Unia is booted successfully!");
            
            //Get app info.
            getAppsInfo();
        }
    }

    /**
     * Marks the session connected, optionally logs login timing, then starts the test suite.
     */
    public void setFirstImageTime() {  // mark connected and start the test suite
        mIsConnected = true;

        // ***** timer testing only
        if (ClientSimulator.bPerformanceTest) {
            tAfterLogin = System.currentTimeMillis();
            FileOutputStream out;
            try {
                String logFile = ClientSimulator.sJarPath + "log/" + mUserName.substring(mUserName.indexOf('\\') + 1) + "_loginTime.log";
                out = new FileOutputStream(new File(logFile));
                // Integer division truncates: 2999 ms becomes 2.
                long interval = (tAfterLogin - tBeforeLogin) / 1000;   // msec to sec
                // The line is "user,HH:mm:ss,seconds", and the file is rewritten on each call
                // rather than appended.
                String logLine = mUserName + "," + sBeforeLogin + "," + interval;
                out.write(logLine.getBytes());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // *****

        TaskRunner taskRunner = new TaskRunner(ClientSimulator.getTestSuite());
        taskRunner.start();
    }

    /**
     * If the crypto helper is absent, a null token is sent; the response is ignored.
     */
    private void syncPassword() {
        String token = null;
        if (SafeMobileApplication.sCryptoUtil != null) {
            token = SafeMobileApplication.sCryptoUtil.encrypt(SafeMobileApplication.sCryptoUtil.getToken());
        }

        SyncPasswordRequestData requestData = new SyncPasswordRequestData(mUserName, token);
        JSONObject json = null;
        try {
            json = requestData.toJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Log.i(TAG, "request the syncpwd API");
        Network.getInstance().requestJSON(requestData.getRequestURL(), json);
    }

    /**
     * A new UniaChecker on each call means the retry count starts at zero.
     */
    public boolean performCheckUnia() {
        mCurrentAction = ACTION_CHECK_UNIA;
        
        Log.i(TAG, "request the chkunia API");
        UniaChecker uniaChecker = new UniaChecker();
        return uniaChecker.check();
    }

    /**
     * Asks for the app-deploy policy for mUserName; the result is published even if parsing
     * failed.
     */
    public void getAppsInfo() {
        GetPolicyRequestData appUpdateRequest = new GetPolicyRequestData(GetPolicyRequestData.POLICY_TYPE_APP_DEPLOY);

        // Set parameter
        appUpdateRequest.setUsername(mUserName);

        GetPolicyResponseData result = new GetPolicyResponseData();
        JSONObject json = null;
        try {
            json = appUpdateRequest.toJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Log.i(TAG, "request the get_app_info API");
        JSONObject responseJson = Network.getInstance().requestJSON(appUpdateRequest.getRequestURL(), json);
        
        try {
            result.parseJSON(responseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        SafeMobileApplication.sPolicyResponseData = result;
    }
    
    public void connectUnia() {

        mUniaService = UniaService.getInstance();

        mUniaService.connectUnia();

    }

    /**
     * With deinit true the service is destroyed, otherwise only disconnected; either way a stop
     * request with the encrypted token follows, and its response is ignored.
     */
    public void stopUnia(boolean deinit) {

        if (deinit) {
            mUniaService.onDestroy();
        } else{
            mUniaService.disconnect();
        }

        // stop unia
        StopUniaRequestData req = new StopUniaRequestData();
        req.setUsername(SafeMobileApplication.sCryptoUtil.getUsername());
        req.setToken(SafeMobileApplication.sCryptoUtil.encrypt(SafeMobileApplication.sCryptoUtil.getToken()));

        JSONObject json = null;

        try {
            json = req.toJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "request the JSONObject API");
        Network.getInstance().requestJSON(req.getRequestURL(), json);
        Log.i(TAG, "------------------------------------------------------");
    }

    // check if unia service is ready within 40 seconds    
    class UniaChecker {
        /**
         * The wait is bounded at roughly 40 × 1000 ms, plus request time.
         */
        private static final int MAX_RETRY = 40;
        private static final int WAIT = 1000;
        /**
         * Counts failed attempts only; each instance is used for a single check.
         */
        private int mCount = 0;

        public UniaChecker() {}

        /**
         * mCount rises only after a failure, so success on attempt n leaves it at n-1 and returns
         * true. After 40 failures it equals 40 and returns false. An interrupted sleep is logged
         * and the loop goes on to the next attempt.
         */
        public boolean check() {

            while(mCount < MAX_RETRY) {

                if (doCheck()) {
                    break;
                }

                mCount++;
                try {
                    Thread.sleep(WAIT); // 1 second
                } catch (InterruptedException e) {
                    System.out.println("Get InterruptedException, err message:" + e.getMessage());

                }

            }

            if (mCount == MAX_RETRY) {            
                return false;
            }

            return true;
        }

        /**
         * Returns false for a null response, a parse error or a nonzero code; on success it
         * decrypts and stores the VNC token.
         */
        private boolean doCheck() {

            CheckUniaRequestData req = new CheckUniaRequestData();
            CheckUniaResponseData result = new CheckUniaResponseData();

            req.setUsername(SafeMobileApplication.sCryptoUtil.getUsername());
            req.setToken(SafeMobileApplication.sCryptoUtil.encrypt(SafeMobileApplication.sCryptoUtil.getToken()));

            JSONObject json = null;
            try {
                json = req.toJSON();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //Request API.
            JSONObject responseJson = Network.getInstance().requestJSON(req.getRequestURL(), json);
            if (responseJson != null) {
                try {
                    result.parseJSON(responseJson);
                } catch (JSONException e) {
                    Log.e(TAG, responseJson.toString());
                    e.printStackTrace();
                    return false;
                }

                // A nonzero code counts as not ready, and check retries after a one-second wait.
                if (result.getCode() != 0) {
                    //Exception
                    return false;
                }

                //Java crypto.
                String vncToken = SafeMobileApplication.sCryptoUtil.decrypt(result.getVncToken());

                SafeMobileApplication.sCryptoUtil.setVncToken(vncToken);

                return true;
            }

            return false;
        }
    }

    /**
     * Plain int constants, not an enum, so the gaps (1, 4, 11–20) are simply unassigned.
     */
    public static class LoginErrorCode { 
        public final static int CANCELLED               = -2;

        public final static int NEED_DOWNLOAD_CA        = 0;

        public final static int NEED_UPDATE_CLIENT      = 2;

        public final static int NEED_CHANGE_PASSWORD    = 3;

        public final static int NEED_AUTHORIZATION      = 5;

        public final static int NETWORK_ERROR           = 6;

        public final static int ACCOUNT_PWD_ERROR       = 7;

        public final static int SERVER_ADDRESS_ERROR    = 8;

        public final static int LDAP_CANNOT_CHANGE_PASSWORD = 9;

        public final static int NEED_USERNAME_PASSWORD  = 10;

        public final static int LOGIN_IMMEDIATELY_AFTER_LOGOUT = 21;

    }

}
