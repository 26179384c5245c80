/*
 * Sends JSON POST requests through one shared Apache HttpClient and returns each reply parsed as a
 * JSONObject. getInstance lazily builds a single Network whose HTTP context carries a cookie
 * store, and its constructor calls createHttpClient to build the static client. That client's TLS
 * sockets come from EasySSLSocketFactory, which trusts the platform store first and then the CA
 * files listed by URLConfig. useNTLM keeps its settings in static fields that createHttpClient
 * replays, so rebuilding the client keeps NTLM. requestJSON builds the POST and httpJSONRequest
 * retries it, reads the body and parses it.
 */
package com.pelsavio.virdroid.api;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {
	/**
	 * Sent as the User-Agent header on every request and reused as the NTLM workstation name in
	 * useNTLM.
	 */
	final static String USER_AGENT = "Android/4.4.4/HM 1S";
    public final static String DEFAULT_CHARSET = "UTF-8";
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_UNAUTHORIZED_SERVER = -2;
    /**
     * 8 * 1024 = 8192 bytes, the largest chunk asked for by each read in httpJSONRequest.
     */
    static final int HTTP_BUFFER_SIZE = 8 * 1024;
    /**
     * While true, httpJSONRequest logs every response body in full.
     */
    private final static boolean DEBUG = true;
    private static final String LOG_TAG = "Network";
    
    /**
     * Milliseconds, used for both the connect and the read timeout by the no-argument
     * createHttpClient, so 10 seconds each.
     */
    private static final int NETWORK_TIMEOUT = 10000;
    
    /**
     * Stays null if the constructor throws, so a later getInstance call tries again.
     */
    private static Network sInstance;
    /**
     * Shared by every caller and replaced each time either createHttpClient runs; requests made
     * after that use the new client.
     */
    private static DefaultHttpClient sHttpClient;

    /**
     * Bound to mHttpContext, so cookies set by one response, such as a session cookie, are sent
     * with later requests through this instance.
     */
    private final CookieStore mCookieStore = new BasicCookieStore();
    /**
     * Passed to every execute call; without it the cookie store would not be consulted.
     */
    final HttpContext mHttpContext;
    
    /**
     * Remembered so that a rebuilt client gets the same NTLM credentials again.
     */
    private static boolean isNTLM = false;
    private static String sUser = null;
    private static String sPassword = null;
    
    /**
     * The cookie store is attached before the client exists so the very first request already uses
     * it; a failure in createHttpClient escapes to getInstance.
     */
    private Network() throws Exception {
        mHttpContext = new SyncBasicHttpContext(null);
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
        createHttpClient();
    }
    
    /**
     * Returns null when construction failed; callers of requestJSON must get a non-null instance
     * first.
     */
    public static Network getInstance() {
        if (sInstance == null) {
            try {
                sInstance = new Network();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sInstance;
    }
    
    public static void createHttpClient() throws Exception {
        // Server certificates are checked against the system store and the stored CAs.
        
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store; EasySSLSocketFactory then adds only the
        // stored CA files to it.
        trustStore.load(null, null);

        // Throws if a stored CA file cannot be parsed, and then no new client is built.
        SSLSocketFactory sf = new EasySSLSocketFactory(trustStore);
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, DEFAULT_CHARSET);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        HttpConnectionParams.setSoTimeout(params, NETWORK_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, NETWORK_TIMEOUT);
        // setup scheme registry
        SchemeRegistry registry = new SchemeRegistry();
        // Plain HTTP defaults to port 80 and HTTPS to port 443 through the custom factory.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        // The thread-safe connection manager lets the one static client serve requests from
        // several threads.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        sHttpClient = new DefaultHttpClient(ccm, params);	
        
        // Re-registers NTLM credentials on the new client when they were enabled before; when
        // disabled it only clears the stored fields again.
        useNTLM(isNTLM, sUser, sPassword);
    }
    
    
    /**
     * Same build as createHttpClient(), but timeout sets both connect and read limits in
     * milliseconds, e.g. 30000 gives 30 seconds; a later call to the no-argument form returns to
     * 10 seconds.
     */
    public static void createHttpClient(int timeout) throws Exception {
        // Server certificates are checked against the system store and the stored CAs.
        
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        SSLSocketFactory sf = new EasySSLSocketFactory(trustStore);
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, DEFAULT_CHARSET);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        // setup scheme registry
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        sHttpClient = new DefaultHttpClient(ccm, params);	
        
        useNTLM(isNTLM, sUser, sPassword);
    }
    
    public static void useNTLM(boolean enabled, String user, String pw) {
    	if (enabled) {
    		isNTLM = true;
    		sUser = user;
    		sPassword = pw;
    		// The regex is one escaped backslash, and the limit of 2 splits only at the first one,
    		// so any later backslashes stay in the user name.
    		String[] domainUsername = user.split("\\\\", 2);
    		if (domainUsername.length == 2) { 
       	    	sHttpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
       	    	String domain = domainUsername[0];
       			String username = domainUsername[1];
       			String password = pw;
       			String workstation = USER_AGENT;
       			// AuthScope.ANY offers these credentials to any host, port and realm that asks.
       			sHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new NTCredentials(username, password, workstation, domain));
    		} else {
    			// Escaped @ in the regex; again only the first one splits.
    			domainUsername = user.split("\\@", 2);
        		if (domainUsername.length == 2) { 
           	    	sHttpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
           	    	String domain = domainUsername[1];
           			String username = domainUsername[0];
           			String password = pw;
           			String workstation = USER_AGENT;
           			sHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new NTCredentials(username, password, workstation, domain));
        		}
    		}
    	} else {
    		isNTLM = false;
    		sUser = null;
    		sPassword = null;
    	}
    }

	/**
	 * Returns null when the body cannot be encoded or when httpJSONRequest fails; otherwise the
	 * parsed reply, including the synthetic 401 object described there.
	 */
	public JSONObject requestJSON(String url, JSONObject jsonRequestData) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");

		HttpPost httpPost = new HttpPost(url);
        for (Map.Entry<String, String> entry: headers.entrySet()) {
            httpPost.addHeader(entry.getKey(), entry.getValue());
        }
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonRequestData.toString(), DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Writes a copy of the body only for logging; a failure here is printed and the
			// request still goes out. A StringEntity is repeatable, so writing it here does not
			// use it up before setEntity.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			entity.writeTo(os);

			Log.d(LOG_TAG, "http post url: " + url);
			Log.d(LOG_TAG, "http post body: " + os.toString("utf-8"));
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		httpPost.setEntity(entity);

		return httpJSONRequest(httpPost);
	}
    
	static class AllTrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted( X509Certificate[] chain,
                        String authType ) throws CertificateException
        {

        }

        @Override
        public void checkServerTrusted( X509Certificate[] chain,
                        String authType ) throws CertificateException
        {

        }

        @Override	  
        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    }
    
    static class AllTrustSSLSocketFactory extends SSLSocketFactory {
        SSLContext context = SSLContext.getInstance("TLS");

        public AllTrustSSLSocketFactory(KeyStore truststore)
                        throws NoSuchAlgorithmException, KeyManagementException,
                        KeyStoreException, UnrecoverableKeyException {
                super(truststore);
                TrustManager[] tm = new TrustManager[] { new AllTrustManager() };
                context.init(null, tm, new SecureRandom());
        }
        
        @Override
        public Socket createSocket() throws IOException {
                return context.getSocketFactory().createSocket();
        }


        @Override
        public Socket createSocket(Socket socket, String host, int port,
                        boolean autoClose) throws IOException, UnknownHostException {
                return context.getSocketFactory().createSocket(socket, host, port,
                                autoClose);
        }
    }

    /**
     * Socket factory whose TLS context trusts the platform CAs plus the CA files found at
     * URLConfig.getStoredCaPaths; the key store passed in receives those files.
     */
    static class EasySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public EasySSLSocketFactory(KeyStore keyStore) throws Exception {
            // The parent constructor needs the store, but every socket comes from sslContext
            // below.
            super(keyStore);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Each path becomes an entry whose alias is the file name without directory and
            // extension, e.g. "/data/ca/gatewayca.pem" gives "gatewayca"; a repeated alias
            // overwrites the earlier entry.
            for (String caPath : URLConfig.getStoredCaPaths()) {
                InputStream caInput = null;
                try {
                    // A missing file throws FileNotFoundException here and is skipped, so a listed
                    // CA file need not exist yet.
                    caInput = new BufferedInputStream(new FileInputStream(caPath));
                    Certificate ca = cf.generateCertificate(caInput);
                    Log.d(LOG_TAG, "ca=" + ((X509Certificate) ca).getSubjectDN()); 
                    String alias = caPath.substring(caPath.lastIndexOf(File.separator) + 1, caPath.lastIndexOf("."));

                    keyStore.setCertificateEntry(alias, ca);
                } catch (CertificateException e) {
                    // Remove the bad CA file.
                    try {
                        // Deleting the unparsable file before rethrowing means the next client
                        // build no longer sees it, while this build fails.
                        new File(caPath).delete();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    throw e;
                } catch (FileNotFoundException e) {
                    // Ignore.
                } finally {
                    if (caInput != null)
                        caInput.close();
                }
            }
            
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            // Built over keyStore, which holds only the stored CAs, because the store was loaded
            // empty.
            final TrustManagerFactory customTmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            customTmf.init(keyStore);

            final TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // A null key store makes this factory use the platform's default trust store.
            defaultTmf.init((KeyStore) null);

            // Try the system trust store first, then the stored CAs.
            TrustManager tm = new X509TrustManager() {
                // The default check runs first; when it throws, the stored-CA check decides, and
                // its exception is the one that propagates. Only the first trust manager of each
                // factory is consulted.
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                    try {
                        ((X509TrustManager) defaultTmf.getTrustManagers()[0])
                                .checkClientTrusted(chain, authType);
                    } catch (CertificateException e) {
                        ((X509TrustManager) customTmf.getTrustManagers()[0]).checkClientTrusted(
                                        chain, authType);
                    }
                }

                // A server chain rooted in a stored CA, such as the gateway's, fails the default
                // check and then passes the custom one.
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                    try {
                        ((X509TrustManager) defaultTmf.getTrustManagers()[0])
                                .checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        ((X509TrustManager) customTmf.getTrustManagers()[0]).checkServerTrusted(
                                        chain, authType);
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    // Lists the platform issuers first, then the stored CAs.
                    return concatenate(((X509TrustManager) defaultTmf.getTrustManagers()[0])
                                    .getAcceptedIssuers(), ((X509TrustManager) customTmf
                                    .getTrustManagers()[0]).getAcceptedIssuers());
                }
            };

            // No key managers are given, so no client certificate is sent; a null random source
            // lets the context use its default.
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        /**
         * The result takes A's element type and has length aLen + bLen, e.g. 3 and 1 give 4 with
         * B's element at index 3.
         */
        public <T> T[] concatenate(T[] A, T[] B) {
            int aLen = A.length;
            int bLen = B.length;
            @SuppressWarnings("unchecked")
            T[] C = (T[]) Array.newInstance(A.getClass().getComponentType(), aLen + bLen);
            System.arraycopy(A, 0, C, 0, aLen);
            System.arraycopy(B, 0, C, aLen, bLen);
            return C;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                        boolean autoClose) throws IOException, UnknownHostException {
            // Both socket paths go through sslContext, so the combined trust manager governs every
            // HTTPS connection.
            return sslContext.getSocketFactory().createSocket(socket, host, port,
                            autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
    
    /**
     * Runs the request up to four times and returns the parsed JSON body, a synthetic object for
     * 401, or null on any failure.
     */
    private JSONObject httpJSONRequest(HttpUriRequest request) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] responseBody;

        try {
            HttpResponse response = null;
            int count = 0;
            boolean bSuccess = false;
            int statusCode = 0;
            // count is raised before each attempt, so attempts run with count 1 to 4 and the loop
            // stops when it reaches 4; failed attempts retry at once with no delay.
            while (count <= 3) {
                count++;
                
                try {
                    response = sHttpClient.execute(request, mHttpContext);
                } catch (IOException e) { // timeout
                    Log.e(LOG_TAG, "http request timeout");
                    e.printStackTrace();
                    continue;
                } catch (Exception e){
                	e.printStackTrace();
                	continue;
                }
                
                statusCode = response.getStatusLine().getStatusCode();

                // accepts 200 and 400~499, since an 401 error code shall be
                // handled by the callers
                if ((statusCode >= 400 || statusCode == 200) && statusCode < 500) {
                    bSuccess = true;
                    break;
                } else {
                    Log.e(LOG_TAG, "http request error code: " + statusCode);
                    // Consuming the body releases the connection so the next attempt can reuse it.
                    EntityUtils.consume(response.getEntity());
                }
            }
            
            // After four failed attempts the result is null.
            if (!bSuccess) {
                return null;
            } else if (statusCode == 401){
            	try {
					// A 401 yields {"code":4000} instead of a parsed body; other 4xx bodies are
					// read like a 200.
					return new JSONObject().put("code", 4000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	return null;
            }

            HttpEntity httpEntity = response.getEntity();
            InputStream inputStream = httpEntity.getContent();
            byte[] buffer = new byte[HTTP_BUFFER_SIZE];
            int len, available, readlen;
            try {
                do {
                    available = inputStream.available();
                    // Reads what available() reports when it is 1 to 8191 bytes, otherwise a full
                    // 8192, e.g. 100 available gives a read of up to 100; the loop ends only when
                    // read returns -1.
                    readlen = (available > 0 && available < HTTP_BUFFER_SIZE) ? available
                            : buffer.length;
                    len = inputStream.read(buffer, 0, readlen);
                    if (len > 0) {
                        baos.write(buffer, 0, len);
                    }
                } while (len != -1);
            } finally {
                // Closing the content stream also releases the connection.
                inputStream.close();
            }

            responseBody = baos.toByteArray();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including success after the body is fully read and the early 401
            // return, so no connection stays held by this request.
            request.abort();
            try {
                baos.close();
            } catch (IOException ignoreException) {
            	ignoreException.printStackTrace();
            }
        }

        String s = null;
        try {
            // Always decoded as UTF-8, whatever charset the response declares.
            s = new String(responseBody, DEFAULT_CHARSET);

        } catch (UnsupportedEncodingException ignoreException) {
        	ignoreException.printStackTrace();
            return null;
        }

        if (DEBUG) {
            Log.d(LOG_TAG, "Response body:");
            Log.d(LOG_TAG, s);
        }
        
        
        try{
            // The body must be a JSON object; an array, plain text or empty body raises
            // JSONException and yields null.
            return new JSONObject(s);
        }catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }
    
    
}
