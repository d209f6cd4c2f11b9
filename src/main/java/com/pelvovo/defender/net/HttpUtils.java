package com.pelvovo.defender.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求工具类
 * Every method returns the response body as a UTF-8 string, or null when the request fails
 * (an exception or a status outside 2xx).
 * When the system property "defender.server" is set (e.g. http://127.0.0.1:8080), it replaces the
 * scheme, host and port of every URL; the path and query are kept.
 */
public class HttpUtils {

	private static final int TIMEOUT = 10 * 1000;
	private static final String CHARSET = "UTF-8";

	public static String doGet(String url) {
		return request(url, null, false);
	}

	/**
	 * The encoded params are appended to the url as is, so a url that takes them ends in "?".
	 */
	public static String doGet(String url, HashMap<String, String> params) {
		return request(url, params, false);
	}

	/**
	 * Sends the params form-encoded (application/x-www-form-urlencoded).
	 */
	public static String doPost(String url, HashMap<String, String> params) {
		return request(url, params, true);
	}

	public static String doHttpsGet(String url, HashMap<String, String> params, Context context) {
		return request(url, params, false);
	}

	public static String doHttpsPost(String url, HashMap<String, String> params, Context context) {
		return request(url, params, true);
	}

	private static String request(String url, HashMap<String, String> params, boolean post) {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			String target = replaceServer(url);
			if (!post) {
				target += query;
			}
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			if (post) {
				byte[] body = query.getBytes(CHARSET);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			return readBody(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * name1=value1&name2=value2, URL-encoded UTF-8; "" for null.
	 */
	private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET));
				sb.append('=');
				sb.append(URLEncoder.encode(entry.getValue(), CHARSET));
			}
		}
		return sb.toString();
	}

	/**
	 * With "defender.server" set, "https://host/a/b?x" becomes server + "/a/b?x".
	 */
	private static String replaceServer(String url) {
		String server = System.getProperty("defender.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int hostStart = url.indexOf("://");
		hostStart = hostStart < 0 ? 0 : hostStart + 3;
		int pathStart = url.indexOf('/', hostStart);
		return pathStart < 0 ? server : server + url.substring(pathStart);
	}

	private static String readBody(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString(CHARSET);
	}
}
