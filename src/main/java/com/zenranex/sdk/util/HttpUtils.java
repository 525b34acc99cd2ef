package com.zenranex.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private static final int TIMEOUT = 15000;

	/**
	 * Returns the body of a GET on url, or "" when the request fails or the status is not 200.
	 */
	public static String doGet(String url) {
		return request(url, null);
	}

	/**
	 * Sends the query of url as the form body of a POST to the rest of url, so that no parameter
	 * shows in the address; returns as doGet does.
	 */
	public static String doPost(String url) {
		int query = url.indexOf('?');
		return request(url.substring(0, query), url.substring(query + 1));
	}

	/**
	 * A GET on url when form is null, else a POST of form; the body, or "" on failure.
	 */
	private static String request(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream body = conn.getOutputStream();
				body.write(form.getBytes("UTF-8"));
				body.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
