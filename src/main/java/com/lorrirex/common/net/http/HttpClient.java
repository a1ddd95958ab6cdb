/*
 * Sends one HTTP GET or POST per call to a fixed URL and returns the response body. Every public
 * method ends in the private byte-array send, which opens a fresh HttpURLConnection, writes any
 * body and reads the whole reply. The String and form-list variants encode the body and decode the
 * reply with one charset around that call. send(DataParam) posts text from the shared DataBuilder
 * and turns the reply into a DataResult with the shared DataParser.
 */
package com.lorrirex.common.net.http;

import com.lorrirex.common.data.DataBuilder;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataParam;
import com.lorrirex.common.data.DataParser;
import com.lorrirex.common.data.DataResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpClient {

	/**
	 * Used when no charset is given, for both the request body and the response text.
	 */
	private static String DEFAULT_CHARSET = "UTF-8";
	private static final int DEFAULT_READ_TIMEOUT = 20000;// 20s
	private static final int DEFAULT_CONNECT_TIMEOUT = 20000;// 20s

	private URL mUrl;
	/**
	 * Timeouts are in milliseconds; HttpURLConnection treats 0 as no timeout.
	 */
	private int mReadTimeout = 0;
	private int mConnectTimeout = 0;
	private DataBuilder mDataBuilder;
	private DataParser mDataParser;
	
	public HttpClient(String url) {
		this(url, DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
	}
	
	public HttpClient(String url, int readTimeout) {
		this(url, readTimeout, DEFAULT_CONNECT_TIMEOUT);
	}
	
	public HttpClient(String url, int readTimeout, int connectTimeout) {		
		
		// Negative timeouts fail here at construction rather than when a connection is opened.
		if (readTimeout < 0) {
			throw new IllegalArgumentException("readTimeout < 0");
		}

		if (connectTimeout < 0) {
			throw new IllegalArgumentException("connectTimeout < 0");
		}
		
		try {
			// A malformed URL surfaces as IllegalArgumentException with the original exception as
			// its cause.
			mUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("url is invalid: " + url, e);
		}
		
		mReadTimeout = readTimeout;
		mConnectTimeout = connectTimeout;
		// Builder and parser are fetched once from the DataManager singleton and reused by every
		// send(DataParam).
		mDataBuilder = DataManager.getInstance().getDataBuilder();
		mDataParser = DataManager.getInstance().getDataParser();
	}
	
	
	public byte[] doGet() throws IOException {
		
		return send(null, false, null);
	}

	public byte[] doGet(Map<String, String> requestPropertys) throws IOException {
		
		return send(null, false, requestPropertys);
	}
	
	public String doGetOf() throws IOException {
		
		return send((String)null, DEFAULT_CHARSET, false, null);
	}
	
	public String doGetOf(String charset) throws IOException {
			
		return send((String)null, charset, false, null);
	}	
	
	public String doGetOf(String charset, Map<String, String> requestPropertys) throws IOException {
		
		return send((String)null, charset, false, requestPropertys);
	}	
	
	public byte[] doPost(byte[] data) throws IOException {
		
		return send(data, true, null);
	}

	public byte[] doPost(byte[] data, Map<String, String> requestPropertys) throws IOException {
		
		return send(data, true, requestPropertys);
	}
	
	public String doPost(String dataString) throws IOException {
		
		return send(dataString, DEFAULT_CHARSET, true, null);
	}
	
	public String doPost(String dataString, String charset) throws IOException {
		
		return send(dataString, charset, true, null);
	}

	public String doPost(String dataString, String charset, Map<String, String> requestPropertys) throws IOException {
		
		return send(dataString, charset, true, requestPropertys);
	}

	public String doPost(List<NameValuePair> dataList) throws IOException {
		
		return send(dataList, DEFAULT_CHARSET, true, null);
	}
	
	public String doPost(List<NameValuePair> dataList, String charset) throws IOException {
		
		return send(dataList, charset, true, null);
	}

	public String doPost(List<NameValuePair> dataList, String charset, Map<String, String> requestPropertys) throws IOException {
		
		return send(dataList, charset, true, requestPropertys);
	}

	public DataResult send(DataParam param) throws IOException {
		
		// The built request goes out as a UTF-8 POST, and the parser reads the decoded reply text.
		return mDataParser.parseToDataResult(send(mDataBuilder.build(param), DEFAULT_CHARSET, true, null));
	}
	
	
	private HttpURLConnection getHttpURLConnection(boolean isPost, Map<String, String> requestPropertys) throws IOException {

		HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
		conn.setDoInput(true);
		conn.setConnectTimeout(mConnectTimeout);
		conn.setReadTimeout(mReadTimeout);
		conn.setUseCaches(false);
		
		// GET is the connection's default method, so only POST needs setting; setDoOutput permits
		// the later getOutputStream.
		if(isPost) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);			
		}
		
		// Headers must be set before connect; a null or empty map adds none.
		if(requestPropertys != null && !requestPropertys.isEmpty()) {
			for(Map.Entry<String, String> requestProperty : requestPropertys.entrySet()) {
				conn.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
			}
		}
		
		return conn;
	}
	
	private byte[] send(byte[] data, boolean isPost, Map<String, String> requestPropertys) throws IOException {

		
		HttpURLConnection conn = null;
		ByteArrayOutputStream os = null;
		try {
			
			conn = getHttpURLConnection(isPost, requestPropertys);
			conn.connect();
			
			// A POST with null data connects and reads a reply without writing a body.
			if (isPost && data != null) {
				OutputStream dos = conn.getOutputStream();
				dos.write(data);
				dos.flush();
				dos.close();
			}
			
			// Only 200 counts as success; any other code, such as 204, throws
			// HttpResponseException carrying the code and message.
			if (conn.getResponseCode() == 200) {

				os = new ByteArrayOutputStream();
				InputStream is = conn.getInputStream();
				int len = -1;
				byte[] bs = new byte[4096];
				// Reads in 4096-byte chunks until end of stream, so the whole body is held in
				// memory.
				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
				}

				return os.toByteArray();
				
			} else {
				throw new HttpResponseException(conn.getResponseCode(), conn.getResponseMessage());
			}
		} finally {
			
			// Close failures are swallowed so they cannot replace the returned bytes or the
			// exception from the try block.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {

				}
			}
			
			if(os != null) {
				try {
					os.close();
				} catch (Exception e) {
					
				}
			}
		}	
	}
	
	private String send(String dataString, String charset, boolean isPost, Map<String, String> requestPropertys) throws IOException  {
		
		byte[] data = null;
		// A GET ignores dataString. An unknown charset name throws UnsupportedEncodingException,
		// an IOException, from getBytes or from the String constructor.
		if(isPost && dataString != null) {
			data = dataString.getBytes(charset);
		}		
		
		return new String(send(data, isPost, requestPropertys), charset);
	}
	
	private String send(List<NameValuePair> dataList, String charset, boolean isPost, Map<String, String> requestPropertys) throws IOException  {
		
		byte[] data = null;
		if(isPost && dataList != null) {
			// Pairs are form-encoded in the given charset, so "a b" becomes "a+b"; the percent-escaped
			// output is ASCII, so any ASCII-compatible charset yields the same bytes.
			data = URLEncodedUtils.format(dataList, charset).getBytes(charset);
		}
		
		// The reply is decoded with the same charset used for the form body.
		return new String(send(data, isPost, requestPropertys), charset);		
	}
}
