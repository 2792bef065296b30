/*
 * Sends HTTP requests through Apache HttpClient and returns the response body as a string. The GET
 * path builds a fresh client per call, with a configurable timeout and transparent gzip decoding.
 * The POST paths use a fixed 10-second timeout and send either URL-encoded form fields or a
 * multipart body with one image part. The byte-array and File overloads wrap the image in a
 * ContentBody and pass it to the multipart method, which falls back to the form post when there is
 * no image. Each method returns null for any status other than 200 and lets network exceptions
 * reach the caller.
 */
package com.rensavan.joke.base;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HTTPUtil {

	// 网络获取数据
	public static String connServerForData(String strURL) throws ClientProtocolException, IOException {
		// Delegates with a timeout of 10,000 ms.
		return connServerForData(strURL, 10000);
	}

	// 网络获取数据
	public static String connServerForData(String strURL, int timeout) throws ClientProtocolException, IOException {
		Log.v("HTTPUtil", "url:" + strURL);
		String strResult = null;
		HttpGet httpRequest;
		HttpParams httpParameters = new BasicHttpParams();
		// One timeout value is applied three times: to getting a connection from the manager, to
		// connecting, and to each socket read. It does not cap the request as a whole.
		ConnManagerParams.setTimeout(httpParameters, timeout);
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		httpRequest = new HttpGet(strURL);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		// Runs on each response before its body is read. When Content-Encoding lists gzip, the
		// entity is replaced by a decompressing wrapper, so EntityUtils below reads the decoded
		// text.
		httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response, final HttpContext context) throws HttpException,
					IOException {
				HttpEntity entity = response.getEntity();
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(entity));
							// One wrapper is enough; returning here stops a second gzip element
							// from wrapping the entity again.
							return;
						}
					}
				}
			}
		});
		HttpResponse httpResponse = httpclient.execute(httpRequest);

		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			// A null default charset leaves decoding to the charset the response declares, or the
			// library default when it declares none.
			strResult = EntityUtils.toString(httpResponse.getEntity(), (String) null);
		}
		// Shutting down this per-call client releases its connections; no client is shared between
		// calls.
		httpclient.getConnectionManager().shutdown();
		return strResult;
	}

	// post 方式
	public static String connServerForData(String strURL, HashMap<String, Object> setParam)
			throws ClientProtocolException, IOException {
		String strResult = null;
		HttpParams httpParameters = new BasicHttpParams();

		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		HttpPost httpRequest = new HttpPost(strURL);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, Object>> iter = setParam.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> set = iter.next();
			// String.valueOf turns a null map value into the text "null" instead of failing.
			params.add(new BasicNameValuePair(set.getKey(), String.valueOf(set.getValue())));
		}

		// Names and values are form-encoded as UTF-8, so a space is sent as "+".
		httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = httpClient.execute(httpRequest);

		// A non-200 response returns null without reading the body.
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			httpClient.getConnectionManager().shutdown();
			return strResult;
		}

		strResult = EntityUtils.toString(httpResponse.getEntity(), (String) null);
		httpClient.getConnectionManager().shutdown();
		return strResult;
	}

	// post 方式
	public static String connServerForData(String strURL, HashMap<String, Object> setParam, ContentBody baImg)
			throws ClientProtocolException, IOException {
		if (baImg == null) {
			return connServerForData(strURL, setParam);
		}

		String strResult = null;
		HttpParams httpParameters = new BasicHttpParams();

		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		HttpPost httpRequest = new HttpPost(strURL);

		// Text parts use the platform default charset, unlike the UTF-8 form post above.
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.defaultCharset());

		Iterator<Map.Entry<String, Object>> iter = setParam.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> set = iter.next();
			Object obj = set.getValue();
			// Every map value must be a String; any other type throws ClassCastException here.
			reqEntity.addPart(set.getKey(), new StringBody((String) obj, Charset.defaultCharset()));
		}

		ContentBody foto = baImg;
		// The image is always sent under the part name "graph1", after all text fields.
		reqEntity.addPart("graph1", foto);

		httpRequest.setEntity(reqEntity);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = httpClient.execute(httpRequest);

		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			httpClient.getConnectionManager().shutdown();
			return strResult;
		}

		strResult = EntityUtils.toString(httpResponse.getEntity(), (String) null);
		httpClient.getConnectionManager().shutdown();

		return strResult;
	}

	// post 方式
	public static String connServerForData(String strURL, HashMap<String, Object> setParam, byte[] baImg)
			throws ClientProtocolException, IOException {

		if (baImg == null) {
			return connServerForData(strURL, setParam);
		}

		// The bytes are labelled as JPEG with a fixed file name, whatever their real content.
		ContentBody foto = new ByteArrayBody(baImg, "image/jpeg", "xxhh.jpg");
		return connServerForData(strURL, setParam, foto);
	}

	// post 方式
	public static String connServerForData(String strURL, HashMap<String, Object> setParam, File fileImg)
			throws ClientProtocolException, IOException {

		if (fileImg == null) {
			return connServerForData(strURL, setParam);
		}

		// The third argument is the charset given to FileBody; the part's file name comes from the
		// File itself.
		ContentBody foto = new FileBody(fileImg, "image/jpeg", "UTF-8");
		return connServerForData(strURL, setParam, foto);
	}

	/**
	 * Wraps a gzip-encoded entity so that reading it yields decompressed bytes; the GET
	 * interceptor installs it.
	 */
	public static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {

			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();

			// Each call wraps the wrapped entity's current stream in a new GZIPInputStream.
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}
}
