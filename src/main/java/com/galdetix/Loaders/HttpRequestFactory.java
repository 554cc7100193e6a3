/*
 * Builds Apache HTTP GET, HEAD and POST requests. Each one gets the app User-Agent, optional extra
 * headers, and query parameters appended as text after "?". Spaces are stripped from URLs first.
 * POST bodies are sent form-encoded.
 */
package com.galdetix.Loaders;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class HttpRequestFactory {

	public static HttpGet getHttpGetRequest(String url) {
		return getHttpGetRequest(url, null, null);		
	}
	
	public static HttpGet getHttpGetRequest(String url, ParamsPairs params, ParamsPairs headers) {
		
		// The query string is whatever ParamsPairs.toString returns, appended without further
		// encoding.
		HttpGet httpGet = new HttpGet(sanitizeUrl(url) + (params != null ? "?" + params.toString() : ""));									
		httpGet.setHeader("User-Agent","GaldeTix");
		if (headers != null && headers.size() > 0) {
			for (String key : headers.keySet() ) {
				httpGet.addHeader(key, headers.get(key));
			}
		}
		
		return httpGet;		
	}	
	
	public static HttpGet getHttpGetZipRequest(String baseUrl,ParamsPairs params,ParamsPairs headers) {
		HttpGet httpGet = getHttpGetRequest(sanitizeUrl(baseUrl),params,headers);
		// setHeader replaces the User-Agent set by getHttpGetRequest rather than adding a second
		// one.
		httpGet.setHeader("User-Agent","GaldeTix (gzip)");
		httpGet.setHeader("Accept-Encoding", "gzip");
		return httpGet;
	}	
	
	public static HttpHead getHttpHeadRequest(HttpRequestBase request) {
		// Copies the URI and every header, so the HEAD request targets the same resource with the
		// same headers.
		HttpHead headRequest = new HttpHead(request.getURI());
		headRequest.setHeaders(request.getAllHeaders());
		return headRequest;
	}
	
	public static HttpPost getHttpPostRequest(String url, ParamsPairs params, ParamsPairs posts, ParamsPairs headers) {
		
		HttpPost httpPost = new HttpPost(sanitizeUrl(url) + (params != null ? "?" + params.toString() : ""));									
		httpPost.setHeader("User-Agent","GaldeTix");
		if (headers != null && headers.size() > 0) {
			for (String key : headers.keySet() ) {
				httpPost.addHeader(key, headers.get(key));
			}
		}
		if (posts != null && posts.size() > 0) {
			try {
				StringEntity entity = new StringEntity(posts.toString());
				entity.setContentType("application/x-www-form-urlencoded");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
		}
		
		return httpPost;
	}
	
	/**
	 * Only space characters are removed; a null URL stays null.
	 */
	private static String sanitizeUrl(String url) {
		return url == null ? null : url.replaceAll(" ", "");
	}	
	
}
