/*
 * Sends HTTP GET, DELETE and POST requests with the Apache HttpClient and returns each response
 * body as raw bytes. The synchronous overloads call doRequest on the calling thread and throw on
 * failure. The asynchronous overloads build the request and hand it to a WebserviceAsyncTask. That
 * task runs doRequest in the background and then reports either the bytes or the caught exception
 * to an IWebserviceCallback on the main thread. Before sending, doRequest checks connectivity,
 * picks timeouts by HTTP method and can add auth headers read from stored preferences. Overloads
 * that omit addAuthHeader pass true.
 */
package com.jalvito.util;

import android.os.AsyncTask;

import com.talnomex.conference.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Url encodes postParams using UTF-8
 */
public class WebServiceClient {
    /**
     * Returns the already started task so the caller can cancel it; the callback runs later, after
     * this method has returned.
     */
    public static AsyncTask<?, ?, ?> doGet(String uri, IWebserviceCallback callback, boolean addAuthHeader) {
        HttpUriRequest request = new HttpGet(uri);
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
        task.execute(request);
        return task;
    }

    public static AsyncTask<?, ?, ?> doDelete(String uri, IWebserviceCallback callback, boolean addAuthHeader) {
        HttpDelete request = new HttpDelete(uri);
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
        task.execute(request);
        return task;
    }

    public static AsyncTask<?, ?, ?> doGet(String uri, IWebserviceCallback callback) {
        return doGet(uri, callback, true);
    }

    public static AsyncTask<?, ?, ?> doDelete(String uri, IWebserviceCallback callback) {
        return doDelete(uri, callback, true);
    }

    public static byte[] doGet(String uri, boolean addAuthHeader) throws WebServiceException , ConnectException{
        HttpGet request = new HttpGet(uri);
        return doRequest(request, addAuthHeader);
    }

    public static byte[] doGet(String uri) throws WebServiceException , ConnectException{
        return doGet(uri, true);
    }

    public static AsyncTask<?, ?, ?> doPost(String uri, Map<String, String> postParams, IWebserviceCallback callback, boolean addAuthHeader) {
        HttpPost request = new HttpPost(uri);
        try {
            request.setEntity(new UrlEncodedFormEntity(preparePostParams(postParams), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        	System.err.println("onerror dopost");
            callback.onError(e);
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
        task.execute(request);
        return task;
    }

    /**
     * Sends the JSON object's string form as the whole request body, encoded as UTF-8.
     */
    public static AsyncTask<?, ?, ?> doPost(String uri, JSONObject postParams, IWebserviceCallback callback, boolean addAuthHeader) {
        HttpPost request = new HttpPost(uri);
        try {
            request.setEntity(new StringEntity(postParams.toString(), "UTF-8"));
            System.err.println(postParams.toString());
        } catch (UnsupportedCharsetException e) {
            callback.onError(e);
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
        task.execute(request);
        return task;
    }
    /**
     * Builds a browser-compatible multipart body in which each map entry becomes a UTF-8 text part
     * and the file at filename is attached under the part name "avatar" as image/jpeg. The file is
     * only opened when the body is written during execution, so a missing file surfaces as an
     * error from doRequest.
     */
    public static AsyncTask<?, ?, ?> doPost(String uri, Map<String, String> postParams, String filename, IWebserviceCallback callback, boolean addAuthHeader) {
        HttpPost request = new HttpPost(uri);
        MultipartEntity entityM = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
        	
        	//adding postparam here
        	 for(Entry<String, String> entry : postParams.entrySet())
             {
             	// The StringBody constructor declares UnsupportedEncodingException, which is the
             	// exception the catch below handles.
             	entityM.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
             }
        	 
            File f = new File(filename);
 
            ContentBody cbFile = new FileBody(f,  "image/jpeg");
            
            entityM.addPart("avatar", cbFile);
            request.setEntity(entityM);           
        } catch (UnsupportedEncodingException e) {
            callback.onError(e);
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback, addAuthHeader);
        task.execute(request);
        return task;
    }
    
	/**
	 * Same multipart layout as the single-file overload, but attaches two files, "avatar" and
	 * "thumb". Neither is given a MIME type, so FileBody uses its default type.
	 */
	public static AsyncTask<?, ?, ?> doPost(String uri, Map<String, String> postParams, String filename,
			String thumbFilename, IWebserviceCallback callback, boolean addAuthHeader) {
		HttpPost request = new HttpPost(uri);
		MultipartEntity entityM = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {

			// adding postparam here
			for (Entry<String, String> entry : postParams.entrySet()) {
				entityM.addPart(entry.getKey(), new StringBody(entry.getValue(),
						Charset.forName("UTF-8")));
			}

			File f = new File(filename);
			File thumbF = new File(thumbFilename);

			ContentBody cbFile = new FileBody(f);
			ContentBody cbThumbFile = new FileBody(thumbF);


			entityM.addPart("avatar", cbFile);
			entityM.addPart("thumb", cbThumbFile);
			request.setEntity(entityM);
		} catch (UnsupportedEncodingException e) {
			callback.onError(e);
		}
		WebserviceAsyncTask task = new WebserviceAsyncTask(callback,
				addAuthHeader);
		task.execute(request);
		return task;
	}

    /**
     * Shorthand for the form POST with auth headers enabled.
     */
    public static AsyncTask<?, ?, ?> doPost(String uri, Map<String, String> postParams, IWebserviceCallback callback) {
        return doPost(uri, postParams, callback, true);
    }

    public static AsyncTask<?, ?, ?> doPost(String uri, JSONObject postParams, IWebserviceCallback callback) {
        return doPost(uri, postParams, callback, true);
    }

    public static AsyncTask<?, ?, ?> doPost(String uri, Map<String, String> postParams, String filename, IWebserviceCallback callback) {
        return doPost(uri, postParams, filename, callback, true);
    }

	public static AsyncTask<?, ?, ?> doPost(String uri,
			Map<String, String> postParams, String filename,
			String thumbFilename, IWebserviceCallback callback) {
		return doPost(uri, postParams, filename, thumbFilename, callback, true);
	}

    /**
     * Synchronous form POST that runs on the caller's thread, so Android callers must not invoke
     * it on the main thread. An encoding failure becomes a WebServiceException with serverError
     * false.
     */
    public static byte[] doPost(String uri, Map<String, String> postParams, boolean addAuthHeader) throws WebServiceException , ConnectException{
        HttpPost request = new HttpPost(uri);
        try {
            request.setEntity(new UrlEncodedFormEntity(preparePostParams(postParams), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new WebServiceException(e, false);
        }
        return doRequest(request, addAuthHeader);
    }

    public static byte[] doPost(String uri, Map<String, String> postParams) throws WebServiceException , ConnectException{
        return doPost(uri, postParams, true);
    }

    /**
     * Decodes the whole body as UTF-8; a null array fails with NullPointerException.
     */
    public static String convertResponseToString(byte[] response) throws UnsupportedEncodingException {
        return new String(response, "UTF-8");
    }

    /**
     * Copies each map entry into a name-value pair, in the map's iteration order. An empty map
     * yields an empty list and therefore an empty form body.
     */
    private static List<NameValuePair> preparePostParams(Map<String, String> postParams) {
        List<NameValuePair> nvpParams = new ArrayList<NameValuePair>();
        for(Entry<String, String> entry : postParams.entrySet())
        {
        	nvpParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return nvpParams;
    }

    /**
     * Applies one value to the connect timeout, the socket read timeout and the connection-manager
     * wait, and also turns on TCP no-delay and fixes HTTP/1.1. For example, 40 * 1000 sets each of
     * the three timeouts to 40000 ms.
     */
    private static HttpParams createHttpParams(int milis) {
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = milis;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = milis;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        ConnManagerParams.setTimeout(httpParameters, milis);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        return httpParameters;
    }

    /**
     * Runs one request to completion and returns the full body. Only the offline check throws
     * ConnectException. Every other failure, including a connect error raised during execute,
     * reaches the caller as a WebServiceException.
     */
    private static byte[] doRequest(HttpUriRequest request, boolean addAuthHeader) throws WebServiceException,ConnectException {
    int status=ConnectionStatus.getConnectionStatus(App.getContext());
    	
    	// 1003: no network connection
    	if(status==ConnectionStatus.OFFLINE)
    	{
    		// The exception is caught only to print its stack trace and is then rethrown
    		// unchanged, so callers see a ConnectException here rather than a WebServiceException.
    		try {
				throw new ConnectException("Connection error while performing HTTP request: " + request.getURI());
			} catch (ConnectException e) {
				e.printStackTrace();
				throw e; 
			}
    	}
    
        HttpResponse response = null;
        // Each call creates a new client, so no connections are pooled across calls; the 5-second
        // keep-alive applies only within this client.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams httpParameters;
        // Timeouts depend on the method: POST gets 40 s, GET gets 10 s, and every other method,
        // including DELETE, gets 20 s.
        if (request.getMethod().equalsIgnoreCase("POST")) {
            httpParameters = createHttpParams(40 * 1000);
        } else if (request.getMethod().equalsIgnoreCase("GET")) {
            httpParameters = createHttpParams(10 * 1000);
        } else {
            httpParameters = createHttpParams(20 * 1000);
        }
        client.setParams(httpParameters);
        client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                return 5 * 1000;
            }
        });
        // The headers must be added before execute; with addAuthHeader false the request goes out
        // exactly as built.
        if (addAuthHeader) {
            addAuthHeaderIfNeeded(request);
        }
        LogUtil.logD("REQUEST: " + request.getURI());

        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IOException("HTTP response entity is null");
            }

            // The finally block closes the stream and consumes the entity whether reading the body
            // or checking it throws, which releases the connection.
            InputStream is = null;
            try {
                is = entity.getContent();
                byte[] body = IOUtil.readBytes(is);
                checkError(response, body);
                return body;
            } finally {
                IOUtil.close(is);
                entity.consumeContent();
            }
        } catch (WebServiceException e) {
            // Aborting the request before rethrowing frees the underlying connection.
            request.abort();
            LogUtil.logE("Error while performing HTTP request: " + request.getURI(), e);
            throw e;
        } catch (Exception e) {
            // This clause must stay after the WebServiceException clause; otherwise
            // WebServiceExceptions would be wrapped a second time.
            request.abort();
            LogUtil.logE("Error while performing HTTP request: " + request.getURI(), e);
            // Covers timeouts, I/O errors and the null-entity IOException above, all marked as not
            // a server error.
            throw new WebServiceException(e, false);
        }

    }


    /**
     * Adds both X-Event-Token and a Basic Authorization header only when the request has no
     * Authorization header yet, so a caller-set Authorization keeps both out. The value stored
     * under USER_TOKEN follows "Basic " as-is.
     */
    private static void addAuthHeaderIfNeeded(HttpUriRequest request) {
        Header[] headers = request.getHeaders("Authorization");
        if (headers.length == 0) {
            String userToken = PreferencesUtil.getString("USER_TOKEN");
            request.addHeader("X-Event-Token", Customization.getEventToken()); 
            request.addHeader("Authorization", "Basic " + userToken);
        }
    }

    private static void checkError(HttpResponse response, byte[] body) throws IOException, WebServiceException {
        if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                String inputAsString = convertResponseToString(body);               
            }
        }
    }

    /**
     * For a task that finishes without being cancelled, exactly one of these methods is called, on
     * the main thread.
     */
    public static interface IWebserviceCallback {
        public void onResponseReceived(byte[] response);

        public void onError(Exception exception);        
    }


    /**
     * Bridges the blocking doRequest to callbacks. doInBackground runs on a worker thread and
     * stores any failure in exception; onPostExecute then reads exception on the main thread to
     * choose which callback method to call.
     */
    private static class WebserviceAsyncTask extends AsyncTask<HttpUriRequest, Void, byte[]> {

        private final IWebserviceCallback callback;
        private final boolean addAuthHeader;
        private Exception exception;
        private HttpUriRequest request;

        public WebserviceAsyncTask(IWebserviceCallback callback, boolean addAuthHeader) {
            this.callback = callback;
            this.addAuthHeader = addAuthHeader;
        }

        @Override
        protected byte[] doInBackground(HttpUriRequest... params) {
            // Only the first request passed to execute is used.
            HttpUriRequest request = params[0];
            byte[] result = null;
            try {
                result = doRequest(request, addAuthHeader);
            } catch (Exception e) {
                // AsyncTask cannot throw across threads, so the exception is kept in this field
                // and result stays null.
                exception = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // A cancelled task reports nothing to the callback.
            if (!isCancelled()) {
                super.onPostExecute(result);
                if (exception == null) {
                    callback.onResponseReceived(result);
                } else {
                    callback.onError(exception);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (request != null) {
                request.abort();
            }
        }
    }

    /**
     * Checked exception for request failures; serverError lets callers tell server-side errors
     * apart. Every throw in this class passes false.
     */
    public static class WebServiceException extends Exception {
        private final boolean serverError;

        public WebServiceException(String detailMessage, boolean serverError) {
            super(detailMessage);
            this.serverError = serverError;
        }

        public WebServiceException(String detailMessage, Throwable throwable, boolean serverError) {
            super(detailMessage, throwable);
            this.serverError = serverError;
        }

        public WebServiceException(Throwable throwable, boolean serverError) {
            super(throwable);
            this.serverError = serverError;
        }

        public boolean isServerError() {
            return serverError;
        }
    }
}
