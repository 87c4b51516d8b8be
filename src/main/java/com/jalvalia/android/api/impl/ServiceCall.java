/*
 * Wraps one HTTP request built on HttpURLConnection and returns its outcome as a map holding a
 * status code under "code" and a body under "response". The constructor checks the URL, method and
 * parameters, pulls an optional "filename" map out of the parameters and decides whether a POST
 * must send binary data. executeRequest then opens the connection and applies caching, timeouts
 * and headers before branching on the method; POSTs go through doPost, which picks a form, JSON,
 * multipart or gzip-compressed JSON body. Responses are read as text, with gzip handled.
 * executeRequestForStream does a plain GET and hands the raw body stream to the caller instead.
 */
package com.jalvalia.android.api.impl;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvalia.android.utils.EError;
import com.jalvalia.android.utils.EMethodType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.common.io.ByteStreams;

import com.jalvalia.android.utils.StringUtils;

import java.util.Objects;

import com.google.common.base.Strings;

class ServiceCall extends Common {

    private static final String TAG = "ServiceCall";

    private static final String CODE = "code";

    private static final String RESPONSE = "response";

    /**
     * Read timeout in milliseconds: 2 * 60 * 1000 = 120000, so two minutes.
     */
    private static final int SOCKET_TIMEOUT = 2 * 60 * 1000;

    /**
     * Stays null when the constructor receives null params, so later code that iterates it assumes
     * a POST was given parameters.
     */
    private Map<String, Object> params;

    private Map<String, Object> headers;

    private String method;

    private URL mUrl;

    /**
     * Set by the constructor when any parameter value is a byte[] or an InputStream; doPost then
     * skips the plain form and JSON bodies.
     */
    private boolean isMultipartPost = false;

    private static final String MULTI_PART_BOUNDARY = "-----------------------";

    private static final String LINE_FEED = "\r\n";

    private static final String TWO_HYPHEN = "--";

    private static final int BUFFER_LENGTH = 8192;

    /**
     * When true, a JSON POST serialises jsonList instead of params, so setJsonList must be called
     * before executeRequest.
     */
    private boolean postListType = false;

    private List jsonList;

    private Context context;

    private boolean bypassCache;

    /**
     * Worked out once, when the object is built, so a change to the debug setting only affects
     * calls created after it.
     */
    private final boolean appLog = Session.isIsVerificationDone() && Session.getInstance().isDebugLoggingEnabled();

    /**
     * Filled only by a non-HEAD executeRequest that reaches the response, and stays null
     * otherwise.
     */
    private String ETag;

    /**
     * Maps a parameter key to the file name that doMultipartPost writes into that part's
     * Content-Disposition header.
     */
    private Map<String, String> fileNameMap;


    public ServiceCall(final String url, final String method
            , final Map<String, Object> params, final Map<String, Object> headers
            , boolean bypassCache) {
        // The method string has to match an EMethodType constant exactly, including case, because
        // executeRequest uses valueOf on it.
        this.method = method;
	
	if (params != null)
            this.params = params;

	if (headers != null) {
	
	// The caller's header map is changed in place, so a GET needs a mutable map, while other
	// methods may pass an immutable one.
	if (method.equalsIgnoreCase("GET")) {
	    headers.put("Accept-Encoding", "gzip,deflate");
	}

            this.headers = headers;
	}

        this.bypassCache = bypassCache;

        // Only POSTs with parameters are inspected; for other methods any byte[] or stream values
        // are ignored.
        if (method.equalsIgnoreCase("POST") && (params != null)) {
                if (params.get("filename") != null) {
                    if(!(params.get("filename") instanceof Map)){
                        throw new IllegalArgumentException("Expected filename parameter to be an instance of Map");
                    }else{
                        Map<Object, Object> filenamemap = (Map)params.get("filename");
                        for(Object key : filenamemap.keySet()){
                            // Each entry must be String to String, so a map such as {"file": 42}
                            // throws here before any request is made.
                            if(!(key instanceof String) || !(filenamemap.get(key) instanceof String)){
                                throw new IllegalArgumentException("filenamemap expected to be of the type String->String, but found type = "+key.getClass()
                                + " and value type ="+filenamemap.get(key).getClass());
                            }
                        }
                        this.fileNameMap = (Map)params.get("filename");
                        // this.params is the caller's map rather than a copy, so "filename" is
                        // removed from the caller's map as well, and the scan below never sees it.
                        this.params.remove("filename");
                    }
                }
                // The first binary value found, either a byte[] or an InputStream, marks the whole
                // POST as binary, and the scan stops there.
                for (Object obj : params.values()) {
                    if (obj instanceof byte[]) {
                        this.isMultipartPost = true;
                        break;
                    }else if (obj instanceof InputStream) {
                        this.isMultipartPost = true;
                        break;
                    }
                }

        }
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL is expected to be non-null");
        }
        try {
            // URI.create checks the syntax first and throws IllegalArgumentException on bad input,
            // which the catch below wraps with its cause.
            mUrl = new URL(URI.create(url).toString());

        } catch (Exception ex) {
            if (ex instanceof MalformedURLException) {
                throw new IllegalArgumentException(Strings.lenientFormat("Found a malformed URL -- ", url));
            }
            Log.e(TAG, ex.getLocalizedMessage());
            throw new IllegalArgumentException("Unable to build the URL ", ex);
        }
    }

    /**
     * Runs the request and never throws: on success "code" holds the Integer status and "response"
     * the body, or for HEAD the Content-Length. Any exception falls through to the catch block,
     * which fills in whatever it can recover.
     */
    public Map<String, Object> executeRequest() {
        Map<String, Object> returnObj = new HashMap<String, Object>();
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) mUrl.openConnection();
            // Asks the server to close the connection after this exchange instead of keeping it
            // alive.
            urlConnection.addRequestProperty("Connection", "close");
            if (bypassCache) {
                urlConnection.addRequestProperty("Cache-Control", "no-cache");
            } else {
                urlConnection.setDefaultUseCaches(true);
                urlConnection.setUseCaches(true);
            }
            urlConnection.setConnectTimeout(Session.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT);
            if (headers != null) {
                // Header map entries are set before doPost, so the Content-Type, Accept and
                // Connection values that doPost sets later replace any values supplied here.
                setHeaders(urlConnection);
            }

            // A method name that matches no constant throws IllegalArgumentException, which is
            // handled by the catch block below.
            EMethodType methodType = EMethodType.valueOf(method);
            switch (methodType) {
                case GET:
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    break;
                case POST:
                    doPost(urlConnection);
                    break;
                case DELETE:
                    urlConnection.setRequestMethod("DELETE");
                    break;
                case HEAD:
                    urlConnection.setRequestMethod("HEAD");
                    urlConnection.setDoInput(true);
                    break;
                case PUT:
                    break;
                default:
                    throw new UnsupportedOperationException("Method '" + methodType + "' isn't allowed");
            }

            if(Session.isIsVerificationDone()){
                // Once verification is done, the Session context replaces any context given
                // through setContext.
                context = ((Session)Session.getInstance()).getApplicationContext();
            }
            if(urlConnection.getRequestMethod().equals("GET") && context != null){
                if(!Utils.isNetworkAvailable(context)){
                    // With no network, a GET may only be answered from the cache; this works
                    // because the header is added before getResponseCode opens the connection.
                    urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
                }
            }
            int code = urlConnection.getResponseCode();
            returnObj.put(CODE, code);
            if (method.equals(String.valueOf(EMethodType.HEAD))) {
                
                // Content-Length is parsed as an int, giving -1 when the header is missing or not
                // a number.
                Integer objectSize = urlConnection.getHeaderFieldInt("Content-Length", -1);
                returnObj.put(RESPONSE, objectSize);

                protocolLog(urlConnection, code,
                        String.valueOf(objectSize));
            } else {
                // getResponseAsString returns null if reading fails, so "response" can be null
                // even though the code is set.
                String responseAsString = getResponseAsString(urlConnection);
                ETag = urlConnection.getHeaderField("ETag");
                returnObj.put(RESPONSE, responseAsString);
                protocolLog(urlConnection, code, responseAsString);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            if (urlConnection != null) {
                try {
                    // Tries again to read a real status code, replacing any code already stored
                    // before the failure.
                    returnObj.put(CODE, urlConnection.getResponseCode());
                } catch(Exception e){
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
                if (urlConnection.getErrorStream() != null) {
                    returnObj.put(RESPONSE, readInputStream(urlConnection.getErrorStream()));
                }
            }
            if (!returnObj.containsKey(CODE)) {
                // Fallback when no status could be read; unlike the success path, this code is
                // stored as the String "503" and not as an Integer.
                returnObj.put(CODE, "503");
                Log.d(TAG, "Code is empty");
            }
            if (!returnObj.containsKey(RESPONSE)) {
                returnObj.put(RESPONSE, EError.buildError(EError.UNEXPECTED_ERROR, ex.getLocalizedMessage()));
                Log.d(TAG, "Response is empty");
            }
        }
        return returnObj;
    }

    @Override
    public int hashCode() {
        // Only the URL, params and method go into the hash, so headers and cache settings do not
        // change it.
        return Objects.hash(mUrl, params, this.method);
    }


    /**
     * Writes a multipart/form-data body in which every parameter becomes a part that opens with
     * "--" plus the boundary. Binary values go out as octet-stream parts and everything else as
     * text/plain. The body ends with the closing boundary.
     */
    private void doMultipartPost(HttpURLConnection conn)
            throws IOException {
        OutputStream os = null;
        BufferedWriter writer = null;
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTI_PART_BOUNDARY);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Connection", "close");
        conn.connect();
        os = conn.getOutputStream();
        // Text goes through this buffered writer while binary data goes straight to os, so the
        // writer must be flushed before each raw write or the two would come out in the wrong
        // order.
        writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"), BUFFER_LENGTH);
        Iterator<String> iterator = params.keySet().iterator();
        final String boundary = TWO_HYPHEN + MULTI_PART_BOUNDARY;
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = params.get(key);
            writer.write(boundary);
            writer.write(LINE_FEED);
            writer.flush();
            if (obj instanceof byte[] || obj instanceof InputStream) {
                writer.write("Content-Type: application/octet-stream");
                writer.write(LINE_FEED);
                writer.write("Content-Transfer-Encoding: binary");
                writer.write(LINE_FEED);
                writer.write("Content-Disposition: form-data; name=\"" + key + "\"");
                // The filename attribute is added only when fileNameMap has a non-empty name for
                // this key.
                if (this.fileNameMap != null && !StringUtils.isEmpty(this.fileNameMap.get(key))) {
                    writer.write("; filename=\"" + this.fileNameMap.get(key) + "\"");
                }
                writer.write(LINE_FEED);
                writer.write(LINE_FEED);
                writer.flush();
                if (obj instanceof byte[]) {
                    os.write((byte[]) obj);
                } else {
                    // Copies the stream to the end without closing it, so the caller still owns
                    // the InputStream it passed in.
                    ByteStreams.copy((InputStream) obj, os);
                }
            }else if(obj instanceof List){
                List param = (List)obj;
                for(Object value : param){
                    // Each list element is written with its own text/plain headers, all under the
                    // same key.
                    writeParam(writer, os, key, value);
                }
            } 
            else {
                writeParam(writer, os, key, obj);
            }
            os.flush();
            // The trailing line feed stays in the writer's buffer until the next boundary, or the
            // closing boundary, is flushed.
            writer.write(LINE_FEED);
        }
        writer.write(boundary + TWO_HYPHEN);
        writer.write(LINE_FEED);
        writer.flush();
        //Go Post.
        conn.getInputStream();

    }

    /**
     * Chooses the body format from the Content-Type header (form-urlencoded when none is given)
     * and from isMultipartPost. For example, a byte[] parameter with no Content-Type header leads
     * to the gzip JSON branch, and a byte[] parameter with "multipart/form-data" leads to
     * doMultipartPost.
     */
    private void doPost(HttpURLConnection conn) throws IOException {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        String contentType = null;
        if (this.headers != null && this.headers.get("Content-Type") != null && this.headers.get("Content-Type") instanceof String && !StringUtils.isEmpty(this.headers.get("Content-Type").toString())) {
            contentType = this.headers.get("Content-Type").toString();
        } else {
            contentType = "application/x-www-form-urlencoded";
        }
        if (!isMultipartPost) {
            // The match is exact apart from case, so a value such as "application/json;
            // charset=utf-8" is sent as a form body instead.
            final boolean jsondata = contentType.equalsIgnoreCase("application/json");
            conn.setRequestProperty("Content-Type", contentType);
            if (jsondata) {
                conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Connection", "close");
                conn.connect();
                PrintWriter pr = new PrintWriter(conn.getOutputStream());
                // Serialised with the inherited mapper; which object is written depends on
                // setPostListType.
                mapper.writeValue(pr, isPostListType() == true ? jsonList : params);
                pr.close();
            } else {
                conn.setRequestProperty("Connection", "close");
                final String strParams = Utils.appendParams(params);
                // The fixed length is the byte count of the encoded string, so the connection
                // knows the body size before anything is written.
                conn.setFixedLengthStreamingMode(strParams.getBytes().length);
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();
                PrintWriter printWrite = new PrintWriter(conn.getOutputStream());
                printWrite.print(strParams);
                printWrite.close();
            }
        } else {
            // Binary parameters sent with any other Content-Type, including the form-urlencoded
            // default, are serialised as JSON and gzip-compressed instead of being sent as
            // multipart.
            if(contentType.equalsIgnoreCase("multipart/form-data"))
                doMultipartPost(conn);
            else{
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type","application/json");
                conn.setRequestProperty("Content-Encoding","gzip");
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                // A chunk length of 0 lets HttpURLConnection choose its default chunk size,
                // because the compressed length is not known in advance.
                conn.setChunkedStreamingMode(0);
                conn.connect();
                GZIPOutputStream out = new GZIPOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), BUFFER_LENGTH);
                mapper.writeValue(writer, params);
                // finish writes the gzip trailer without closing the connection's output stream.
                out.finish();
            }

        }
    }

    /**
     * Statuses from 200 to 399 are read from the normal input stream, and everything else from the
     * error stream. Either one is unzipped when Content-Encoding is gzip. Any failure is logged
     * and gives null.
     */
    private String getResponseAsString(HttpURLConnection urlConnection) {
        InputStream inputStream = null;
        try {
            if (HttpURLConnection.HTTP_OK <= urlConnection.getResponseCode() && urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = urlConnection.getInputStream();
                if (isGzipEncoding(urlConnection.getContentEncoding())) {
                    inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
                }
            } else {
                inputStream = urlConnection.getErrorStream();
                if (isGzipEncoding(urlConnection.getContentEncoding())) {
                    inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
                }
            }

            return readInputStream(inputStream);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            return null;
        }
    }

    private boolean isGzipEncoding(String contentEncoding) {
        // Only an exact "gzip" counts, ignoring case; values such as "x-gzip" or "gzip, br" are
        // read without decompression.
        return (!StringUtils.isEmpty(contentEncoding) && contentEncoding.toLowerCase().equals("gzip"));
    }

    private boolean isPostListType() {
        return postListType;
    }

    public void setPostListType(boolean postListType) {
        this.postListType = postListType;
    }

    private void protocolLog(HttpURLConnection urlConnection, int code, String responseAsString) {

        if (appLog) {
            Log.d(TAG, "Request URL: " + urlConnection.getURL().toString());
            Log.d(TAG, "Request Method: " + urlConnection.getRequestMethod());
            Log.d(TAG, "Request Params: " + params);
            Log.d(TAG, "Response Code: " + code);
            // HEAD logs the content length here, and executeRequestForStream passes null, so no
            // body line is logged for it.
            if(!StringUtils.isEmpty(responseAsString))
                Log.d(TAG, "Api Response : " + responseAsString);
        }
    }

    /**
     * Joins the lines with their line breaks removed, so "a\nb" comes back as "ab". On failure it
     * returns the exception message, or an error name, in place of the body, and it always closes
     * the stream.
     */
    private String readInputStream(InputStream inputStream) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            return stringBuilder.toString();
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            return ((ex.getLocalizedMessage() != null) ? ex.getLocalizedMessage() : EError.UNEXPECTED_ERROR.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
    }

    private void setHeaders(HttpURLConnection urlConnection) {
        if (headers != null) {
            Iterator<String> iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // setRequestProperty replaces any value already set for the key, and each header
                // value is sent as its toString().
                urlConnection.setRequestProperty(key, headers.get(key).toString());
            }
        }
    }

    private void writeParam(Writer writer, OutputStream os, final String key, Object obj) throws IOException {
        writer.write("Content-Type: text/plain");
        writer.write(LINE_FEED);
        writer.write("Content-Disposition: form-data; name=\"" + key + "\"");
        writer.write(LINE_FEED);
        writer.write(LINE_FEED);
        writer.flush();
        // The value is converted to bytes with the platform default charset and written straight
        // to the raw stream, after the flushed part headers.
        os.write(obj.toString().getBytes());
    }

    /**
     * Sends a GET and returns the body stream, unzipped when gzip, only for status 200. Any other
     * status disconnects and returns null, while an IOException returns the error stream, which
     * may itself be null. The caller must close whatever stream is returned.
     */
    public InputStream executeRequestForStream() {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) mUrl.openConnection();
            if (headers != null) {
                setHeaders(urlConnection);
            }
            if (bypassCache) {
                urlConnection.addRequestProperty("Cache-Control", "no-cache");
            } else {
                urlConnection.setDefaultUseCaches(true);
                urlConnection.setUseCaches(true);
            }
            urlConnection.setConnectTimeout(Session.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // Unlike executeRequest, the Session context is read here without checking whether
            // verification is done.
            Context context = ((Session)Session.getInstance()).getApplicationContext();
            if (context != null && !Utils.isNetworkAvailable(context)) {
                urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
            }
            urlConnection.connect();
            int code = urlConnection.getResponseCode();

            protocolLog(urlConnection, code, null);
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                if (isGzipEncoding(urlConnection.getContentEncoding())) {
                    inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
                }
            } else {
                urlConnection.disconnect();
            }

        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            if (urlConnection != null) {
                inputStream = urlConnection.getErrorStream();
            }
        }
        return inputStream;
    }

    public String getETag() {
        return ETag;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setJsonList(List jsonList) {
        this.jsonList = jsonList;
    }
}
