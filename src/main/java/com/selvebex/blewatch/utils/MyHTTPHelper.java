package com.selvebex.blewatch.utils;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts form fields and returns the response body, "" on failure; the same request as
 * HttpUtils.httpPost, which needs no context.
 */
public class MyHTTPHelper {

	public String createHttp(String url, List<NameValuePair> params) {
		return HttpUtils.httpPost(url, params, null);
	}
}
