/*
 * Sends HTTP or HTTPS requests through HttpURLConnection and keeps the last response body and
 * status code in instance fields for the caller to read afterwards. A makeNetworkRequest overload
 * chooses makeHTTPSConnection or makeHTTPConnection from the URL scheme text. GET requests carry
 * the parameters in the query string, and POST requests send them as a fixed-length body. The body
 * is read whole and gunzipped when the server marks it gzip, then returned by
 * parseResponseAndReturnString or written out by storeJsonInAFile. Since response, responseCode
 * and the retry counters are per-instance fields, an instance handles one request at a time, while
 * sslContext is static and shared by all instances.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation"})
@SuppressLint("DefaultLocale")
public class JSONParserHttpURL {

    // Body of the latest request. It is reset to null when a request starts, so null afterwards
    // means no body was read.
    private String response;
    // Value is in milliseconds, so 50000 is 50 seconds. It is applied only through
    // setConnectTimeout, and only by the overloads that take no explicit timeout.
    private int default_timeout = 50000;
    // HTTP status of the latest request. It is reset to 0 at the start, so 0 means no status line
    // was obtained.
    private int responseCode = 0;
    private boolean app_version = true;
    // startRequestTime is stamped when a connection attempt begins, and endRequestTime when
    // parseResponseAndReturnString is called.
    private long startRequestTime = 0, endRequestTime = 0;

    private String url_to_send = null;
    private String params_to_send = null;
    // Counts HTTPS POST retries after an EOFException. It allows at most one retry and is set back
    // to 0 when the HTTPS path falls back to plain HTTP.
    private int retryPostCount = 0;

    // Retry budget consumed by checkToRetry: each call while it is positive subtracts one. A value
    // of 0 leaves checkToRetry always returning false.
    private int noOfTimesToRetry = 0;


    public JSONParserHttpURL() {
    }

    public JSONParserHttpURL(int noOfTimesToRetry, boolean app_ver) {
        this.noOfTimesToRetry = noOfTimesToRetry;
        this.app_version = app_ver;
    }
    public JSONParserHttpURL(boolean app_version) {
        this.app_version = app_version;
    }
    // Returns the status code of the latest request, or 0 if none was read after the last reset.
    public int getResponseCode() {
        return responseCode;
    }


    /**
     * Sends the request over HTTPS or HTTP depending on the URL scheme.
     *
     * @return false if the request threw an exception, true otherwise
     */
    public boolean makeNetworkRequest(String pURL, String pMethod, String pParameters, String otpBasedToken) {
        // This is a JVM-wide system property, so turning keep-alive off here affects every
        // HttpURLConnection in the process, not only this instance.
        System.setProperty("http.keepAlive", "false");
        url_to_send = pURL;
        response = null;
        responseCode = 0;
        try {
            // The scheme test uses contains, not a prefix match. A URL with neither substring
            // sends nothing and still returns true, leaving response null.
            if (pURL.contains("https://")) {
                makeHTTPSConnection(pURL, pMethod, pParameters, default_timeout, otpBasedToken);
            } else if (pURL.contains("http://")) {
                makeHTTPConnection(pURL, pMethod, pParameters, default_timeout, otpBasedToken);
            }
            // A true result only means no exception escaped. Callers must check getResponseCode or
            // the response for success.
            return true;
        } catch (Exception error) {
            error.printStackTrace();
        }
        return false;
    }

    // Encodes the pairs with createQueryStringForParameters and passes an empty token, so the
    // Authorization header becomes just "Bearer ".
    public boolean makeNetworkRequest(String pURL, String pMethod, List<BasicNameValuePair> pParameters) {
        url_to_send = pURL;
        String paramstoSend = createQueryStringForParameters(pParameters);
        return makeNetworkRequest(pURL, pMethod , paramstoSend , "");
    }

    // Turns a SocketTimeoutException into ConnectTimeoutException so callers can react to
    // timeouts. Any other exception is logged and swallowed, leaving response null.
    public void makeNetworkRequest(String pURL, String pMethod, List<BasicNameValuePair> pParameters, int timeout) throws ConnectTimeoutException {
        url_to_send = pURL;
        String paramstoSend = createQueryStringForParameters(pParameters);
        response = null;
        responseCode = 0;
        try {
            if (pURL.contains("https://")) {
                makeHTTPSConnection(pURL, pMethod, paramstoSend, timeout, "");
            } else if (pURL.contains("http://")) {
                makeHTTPConnection(pURL, pMethod, paramstoSend, timeout, "");
            }
        } catch (SocketTimeoutException e) {
            // A timeout reaches here when it is rethrown from makeHTTPConnection, including a
            // timeout on the HTTP fallback taken after an HTTPS failure.
            throw new ConnectTimeoutException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // Writes the raw response bytes, in the platform default charset, to fileName under a fixed
    // folder on external storage. Returns false when there is no response, the context is null, or
    // the write fails.
    public boolean storeJsonInAFile(Context context, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IndiaMART/List");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);

        // This check comes after mkdirs, so the folder can be created even when nothing is
        // written.
        if (response == null || context == null) {
            return false;
        }
        // FileOutputStream truncates an existing file with the same name. try-with-resources
        // closes it even if write throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(response.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Opens the HTTPS connection, sends the request, and reads the body into response. On a send
    // failure it either retries once, for a POST ending in EOF, or hands the same request to
    // makeHTTPConnection.
    private void makeHTTPSConnection(String pURL, String pMethod, String pParameters, int timeout, String otpBasedToken) throws Exception {
        HttpsURLConnection conn = null;
        try {
            // Records this request in the lastSaved fields and refreshes the static sslContext
            // before anything is sent.
            initializeGlobalSSLParams(pURL,pMethod,pParameters,timeout);
            startRequestTime = System.currentTimeMillis();
            url_to_send = pURL;
            params_to_send = pParameters;
            Log.e("JSONHTTPURL:url : ", "" + pURL);
            Log.e("JSONHTTPURL:params : ", "" + pParameters);

            // For GET requests the parameters are appended to the URL as a query string
            URL url = null;
            try {

                if (pMethod.equalsIgnoreCase("GET") && StringUtils.isNotEmpty(pParameters))
                    url = new URL(pURL + ("?") + pParameters);
                else
                    url = new URL(pURL);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


            try {
                conn = (HttpsURLConnection) url.openConnection();

                if (pMethod.equalsIgnoreCase("GET")) {
                    conn.setDoOutput(false);
                } else if (pMethod.equalsIgnoreCase("POST")) {
                    conn.setDoOutput(true);
                }

                // Only the connect phase is bounded by timeout. The request sets no read timeout.
                conn.setConnectTimeout(timeout);

                // Asks the server to close the connection after this response on API levels above
                // 13, which matches the keep-alive property set in makeNetworkRequest.
                if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                    conn.setRequestProperty("Connection", "close");
                }
                // The header is always sent, even with an empty token, when it reads "Bearer ".
                conn.setRequestProperty("Authorization", "Bearer " +otpBasedToken);

                conn.setRequestMethod(pMethod);
                conn.setConnectTimeout(timeout);
                if (pMethod.equalsIgnoreCase("POST")) {
                    // The declared length must equal the bytes the PrintWriter writes. Both
                    // getBytes and PrintWriter use the default charset, so they agree.
                    conn.setFixedLengthStreamingMode(pParameters.getBytes().length);
                    PrintWriter out = new PrintWriter(conn.getOutputStream());
                    out.print(pParameters);
                    // Closing the writer flushes the body. This must happen before
                    // getResponseCode, which waits for the server's reply.
                    out.close();
                }
                conn.connect();

                // Any status other than 200 is only logged, and reading the body is still
                // attempted below.
                responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    Log.e("Send'POST' request: ", "" + url);
                    Log.e("Post parameters : ", "" + pParameters);
                    Log.e("Response Code : ", "" + responseCode);
                } else {
                    Log.e("Response Code : ", "Exception");
                }
            } catch (Exception e) {
                // A POST ending in EOF is retried once over HTTPS, anything else falls back to plain HTTP
                e.printStackTrace();
                Log.e("Fallback Exception : ", e.getMessage());
                if (e instanceof EOFException && pMethod.equalsIgnoreCase("POST") && retryPostCount < 1) {
                    retryPostCount += 1;
                    makeHTTPSConnection(pURL, pMethod, pParameters, timeout, otpBasedToken);
                } else {
                    retryPostCount = 0;
                    makeHTTPConnection(pURL, pMethod, pParameters, timeout, otpBasedToken);
                }
            }

            // This path never sets Accept-Encoding, so the gzip branch runs only when the server
            // compresses without being asked.
            String encoding = conn.getContentEncoding();
            InputStream in;
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream(conn.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                GZIPInputStream gzipInputStream = null;
                try {
                    gzipInputStream = new GZIPInputStream(bufferedInputStream);
                    // readStream swallows read errors and returns "". A GZIP header error thrown
                    // by the constructor is caught below and leaves response null.
                    response = readStream(gzipInputStream);
                    Log.e("Response", ": " + response);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e("GZIP NON", pURL);
                try {
                    in = conn.getInputStream();
                    response = readStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            // Rethrown so makeNetworkRequest can return false, or the timeout overload can convert
            // a timeout.
            throw e;
        }

        // Only logs when a retry is suggested, but the call still uses up one unit of
        // noOfTimesToRetry.
        if (checkToRetry(response, pURL)) {
            Log.e("JSONParserHttpURL:", "checkToRetry:true:retrying...");
        }

    }


    // Joins name=value pairs with '&'. Values go through the single-argument URLEncoder.encode,
    // names are left as given, and a null value becomes empty. Example: [("q","a b"),("n",null)]
    // gives "q=a+b&n=". A null list gives "".
    public String createQueryStringForParameters(List<BasicNameValuePair> parameters) {
        List<BasicNameValuePair> localParams = addGlobalParams(parameters);
        StringBuilder parametersAsQueryString = new StringBuilder();
        // The null check is on parameters, but the loop walks localParams. These are the same
        // list, because addGlobalParams returns its argument.
        if (parameters != null) {
            boolean firstParameter = true;

            for (BasicNameValuePair parameter : localParams) {
                if (!firstParameter) {
                    parametersAsQueryString.append('&');
                }
                String parameterval = parameter.getValue();
                if (parameterval == null)
                    parameterval = "";
                parametersAsQueryString.append(parameter.getName())
                        .append('=')
                        .append(URLEncoder.encode(parameterval));

                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }
    // Same joining as createQueryStringForParameters but without encoding. Example: [("q","a b")]
    // gives "q=a b", so values holding '&', '=' or spaces change how the server splits the string.
    public String createQueryStringForParametersWithoutURLEncoder(List<BasicNameValuePair> parameters) {
        List<BasicNameValuePair> localParams = addGlobalParams(parameters);
        StringBuilder parametersAsQueryString = new StringBuilder();
        if (parameters != null) {
            boolean firstParameter = true;

            for (BasicNameValuePair parameter : localParams) {
                if (!firstParameter) {
                    parametersAsQueryString.append('&');
                }
                String parameterval = parameter.getValue();
                if (parameterval == null)
                    parameterval = "";
                parametersAsQueryString.append(parameter.getName())
                        .append('=')
                        .append((parameterval));
                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }

    /**
     * Reads the whole stream into a string.
     *
     * @param in the stream to read
     * @return the stream content, or an empty string if reading fails
     */
    private String readStream(InputStream in) {
        // Copies one byte at a time until read returns -1, then decodes with the platform default
        // charset. The stream is not closed here, which is left to the callers.
        int ch;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ch = in.read();
            while (ch != -1) {
                bo.write(ch);
                ch = in.read();
            }
            return bo.toString();
        } catch (IOException e) {
        }
        // Any IOException discards what was read so far and yields "".
        return "";
    }

    /**
     * @return String
     * <p/>
     * This method returns the response of the request.
     */
    public String parseResponseAndReturnString() {
        // No parsing happens here. It stamps the end time and returns the stored body, which is
        // null when none was read.
        endRequestTime = System.currentTimeMillis();
        Log.e("JSONHTTPURL:response", ": " + response);
        return response;
    }

    // Opens the URL with no proxy and with redirects disabled, then reads the Location header,
    // which sends the request. Returns null when the reply has no Location header, and "" if
    // anything throws. No instance state is touched.
    public static String expandUrl(String shortenedUrl) {
        URL url;
        java.net.HttpURLConnection urlConnection = null;
        String urlToRet = "";
        try {
            url = new URL(shortenedUrl);
            urlConnection = (java.net.HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            // stop following the redirect
            urlConnection.setInstanceFollowRedirects(false);

            // the Location header holds the actual destination URL
            urlToRet = urlConnection.getHeaderField("Location");
            urlConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlToRet;
    }

    // Set through setContext. It decides which initializeCertificate overload runs and supplies
    // assets and the files directory to createFileFromInputStream.
    private Context mContext;

    public void setContext(Context context){
        mContext = context;
    }

    private Certificate ca;
    private CertificateFactory cf;
    // Static, so the certificate files are shared by all instances. initializeTrustManager reads
    // one of them according to the URL.
    private static File mapiCertificateFile,payCertificateFile;
    private InputStream caInput;
    private String keyStoreType;
    private KeyStore keyStore;
    private String TrustManagerAlgorithm;
    private TrustManagerFactory trustManagerFactory;
    // Public and static, so every instance and thread sees the same TLS context, and
    // initializeGlobalSSLParams replaces it on each HTTPS request.
    public static SSLContext sslContext;
    private String currentCertificateFiletoGenerate = "";

    // Snapshot of the latest HTTPS request. initializeTrustManager uses it to pick a certificate
    // and to replay the request over HTTP if the TLS setup fails.
    private String lastSavedURL, lastSavedParams, lastSavedMethod;
    private int lastSavedTimeout;

    private void initializeGlobalSSLParams(String Url,String pMethod,String pParameters,int timeout) {

        lastSavedURL = Url;
        lastSavedParams = pParameters;
        lastSavedMethod = pMethod;
        lastSavedTimeout = timeout;

        if (mContext != null) {
            sslContext = initializeCertificate(mContext);
        } else {
            sslContext = initializeCertificate();
        }
    }

    // Returns the shared sslContext as it stands.
    private SSLContext initializeCertificate(Context context) {
        return sslContext;
    }

    // Returns the shared sslContext as it stands.
    private SSLContext initializeCertificate() {
        return sslContext;
    }


    // Copies a bundled asset into a fixed-name file in the app's internal files directory. The
    // selector "MAPI" or "PAY" is matched case-insensitively. Returns the file, or null on an
    // IOException.
    private File createFileFromInputStream(String certificateToCreate) {
        try {
            File f = null;
            InputStream certificateStream = null;
            AssetManager am = mContext.getAssets();
            if (certificateToCreate.equalsIgnoreCase("MAPI")) {
                certificateStream = am.open("mapi_indiamart_com.ca_bundle");
                f = new File(mContext.getFilesDir(), "mapiCertificate");
            } else if (certificateToCreate.equalsIgnoreCase("PAY")) {
                certificateStream = am.open("pay.indiamart.com.ca.crt");
                f = new File(mContext.getFilesDir(), "payCertificate");
            }
            OutputStream outputStream = new FileOutputStream(f);
            byte buffer[] = new byte[1024];
            int length = 0;
            // read returns -1 at end of stream, so the loop stops there. Writes are limited to
            // length so a partly filled 1 KB buffer adds no stale bytes.
            while ((length = certificateStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            certificateStream.close();
            return f;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Builds an empty KeyStore holding the one CA certificate chosen by a host substring in
    // lastSavedURL. A TrustManagerFactory initialised from that store then backs a new TLS
    // SSLContext, which is stored in the static field.
    private void initializeTrustManager() {
        try {

            cf = CertificateFactory.getInstance("X.509");


            if(lastSavedURL.contains("pay.indiamart.com")) {
                caInput = new BufferedInputStream(new FileInputStream(payCertificateFile));
            }else{
                caInput = new BufferedInputStream(new FileInputStream(mapiCertificateFile));
            }
            ca = cf.generateCertificate(caInput);
            Log.e("JSONParser", "ca = " + ((X509Certificate) ca).getSubjectDN());
            keyStoreType = KeyStore.getDefaultType();
            keyStore = KeyStore.getInstance(keyStoreType);
            caInput.close();
            // load(null, null) initialises an empty store. setCertificateEntry on an unloaded
            // KeyStore throws KeyStoreException.
            keyStore.load(null, null);
            if(lastSavedURL.contains("pay.indiamart.com")) {
                keyStore.setCertificateEntry("payCertificate", ca);
            }else{
                keyStore.setCertificateEntry("mapiCertificate", ca);
            }
            TrustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            Log.e("JSONParser", "ca algorithm = " + TrustManagerAlgorithm);
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerAlgorithm);
            trustManagerFactory.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // On any setup failure, the last saved request is replayed over plain HTTP with an
                // empty token.
                makeHTTPConnection(lastSavedURL, lastSavedMethod, lastSavedParams, lastSavedTimeout, "");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            Log.e("JSONParser", "ca SSLException : " + e.getMessage());
        }
    }

    // Plain-HTTP form of the request. It also asks for gzip and declares a form-encoded body, and
    // it rethrows send failures instead of falling back.
    private void makeHTTPConnection(String pURL, String pMethod, String pParameters, int timeout, String otpBasedToken) throws Exception {
        HttpURLConnection conn = null;
        try {
            startRequestTime = System.currentTimeMillis();
            url_to_send = pURL;
            params_to_send = pParameters;

            Log.e("JSONHTTPURL:url : ", "" + pURL);
            Log.e("JSONHTTPURL:params : ", "" + pParameters);

            // For GET requests the parameters are appended to the URL as a query string
            URL url = null;
            try {
                if (pMethod.equalsIgnoreCase("GET") && StringUtils.isNotEmpty(pParameters))
                    url = new URL(pURL + ("?") + pParameters);
                else
                    url = new URL(pURL);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(timeout);

                // Setting Accept-Encoding explicitly stops HttpURLConnection from decompressing
                // transparently, which is why Content-Encoding is checked and gunzipped by hand
                // below.
                conn.setRequestProperty("Accept-Encoding", "gzip");

                if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                    conn.setRequestProperty("Connection", "close");
                }
                // Matches the body format built by createQueryStringForParameters.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Authorization", "Bearer " + otpBasedToken);

                conn.setRequestMethod(pMethod);
                conn.setConnectTimeout(timeout);

                if (pMethod.equalsIgnoreCase("GET")) {
                    conn.setDoOutput(false);
                } else if (pMethod.equalsIgnoreCase("POST")) {
                    conn.setDoOutput(true);
                }


                if (pMethod.equalsIgnoreCase("POST")) {
                    conn.setFixedLengthStreamingMode(pParameters.getBytes().length);
                    PrintWriter out = new PrintWriter(conn.getOutputStream());
                    out.print(pParameters);
                    out.close();
                }

                responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    Log.e("Sending 'POST' req : ", "" + url);
                    Log.e("Post parameters : ", "" + pParameters);
                    Log.e("Response Code : ", "" + responseCode);
                } else {
                    Log.e("Response Code : ", "Exception");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Fallback Exception : ", e.getMessage());

                // EOFException only adds a log line. Every exception is rethrown so the caller
                // sees the failure.
                if (e instanceof EOFException) {
                    Log.e("SSL Exception : ", "In Fallback HTTP Connection");
                }
                throw e;
            }

            String encoding = conn.getContentEncoding();
            InputStream in;
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                Log.e("GZIP", pURL);

                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream(conn.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                GZIPInputStream gzipInputStream = null;
                try {
                    gzipInputStream = new GZIPInputStream(bufferedInputStream);
                    response = readStream(gzipInputStream);
                    Log.e("Response", ": " + response);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e("GZIP-NON", pURL);

                // As on the HTTPS path, a status of 400 or above makes getInputStream throw, which
                // leaves response null.
                try {
                    in = conn.getInputStream();
                    response = readStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Logs only, and consumes one unit of the retry budget as on the HTTPS path.
        if (checkToRetry(response, pURL)) {
            android.util.Log.e("JSONParserHttpURL:", "checkToRetry:true:retrying...");
        }
    }

    // Reports whether the response looks worth retrying, and spends one unit of budget on every
    // call made while the budget is positive. Example: with a budget of 2 and response "{}", the
    // budget becomes 1 and the result is true.
    private boolean checkToRetry(String response1, String pURL) {
        if (noOfTimesToRetry <= 0)
            return false;

        noOfTimesToRetry--;

        // A null body, "", the literal "null" or an empty JSON object counts as retryable, and the
        // comparison ignores case.
        if (response1 == null || "".equalsIgnoreCase(response1) || "null".equalsIgnoreCase(response1) || "{}".equalsIgnoreCase(response1))
            return true;

        if (pURL == null)
            return true;

        // This JSON inspection runs only when pURL equals "". For any other URL with a non-empty
        // body, the method falls through and returns false.
        if (pURL.equalsIgnoreCase("")) {
            try {
                JSONObject j = new JSONObject(response1);
                JSONObject response = j.optJSONObject("Response");
                if (response == null || response.length() <= 0) {
                    return true;
                }
                // A non-empty "Response" object with a CODE other than "204" means no retry.
                // Otherwise the method waits, then reports a retry.
                if (!"204".equalsIgnoreCase(j.optString("CODE")))
                    return false;
                else
                    Thread.sleep(5000);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }

        return false;
    }

    // Returns the same list instance unchanged, and null stays null.
    private List<BasicNameValuePair> addGlobalParams(List<BasicNameValuePair> pParameters) {
        return pParameters;
    }

}
