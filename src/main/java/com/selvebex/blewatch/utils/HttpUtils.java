package com.selvebex.blewatch.utils;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts form fields to the cloud service and returns the response body, or "" on any failure.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";

	/**
	 * The setting blewatch.server (a Java system property such as http://127.0.0.1:8080), when
	 * set, points every request at that server, with the URL's path and query kept.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("blewatch.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		URI uri = URI.create(url);
		return server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
	}

	public static String httpPost(String url, List<NameValuePair> params, Context context) {
		try {
			HttpPost httpPost = new HttpPost(serverUrl(url));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return body == null ? "" : body;
		} catch (Exception e) {
			Log.e(TAG, "post " + url + " failed", e);
			return "";
		}
	}
}
