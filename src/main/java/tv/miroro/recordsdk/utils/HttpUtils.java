/*
 * Two static helpers: one turns a query string into a signature, the other performs a blocking GET
 * with ten-second connect and read timeouts and returns the response with its body already read
 * into memory.
 */
package tv.miroro.recordsdk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {

	/**
	 * Splits on & and =, sorts keys ignoring case, rejoins them and prefixes a fixed constant
	 * before passing the text to Md5Hasher.md5Hex. For "b=2&A=1&c" the keys sort to A, b, c and
	 * the text becomes "A=1&b=2&c=null", since a key without a value is stored as null and
	 * appended as the word null. A repeated key keeps its last value, and any exception leaves the
	 * result null.
	 */
	public static String buildSignedQuery(String query) {
		if (query == null) {
			return null;
		}
		String sign = null;
		try {
			String[] kv = query.split("&");
			HashMap<String, String> dict = new HashMap<String, String>();
			for (String s : kv) {
				String[] pair = s.split("=");
				if (pair.length > 0) {
					if (pair.length > 1) {
						dict.put(pair[0], pair[1]);
					} else {
						dict.put(pair[0], null);
					}
				}
			}
			StringBuffer sb = new StringBuffer();
			List<String> keys = new ArrayList<String>(dict.keySet());
			Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
			for (String k : keys) {
				sb.append("&");
				sb.append(k);
				sb.append("=");
				sb.append(dict.get(k));

			}
			String s = sb.toString();
			// Drops the leading & added before the first pair.
			s = s.substring(1);
			String timeStamp = String.valueOf(1275753600000L);
			s = timeStamp + "&" + s;
			sign = Md5Hasher.md5Hex(s);
			if (dict != null) {
				dict.clear();
			}
			if (keys != null) {
				keys.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}

	/**
	 * 执行HttpGet请求
	 */
	public static HttpResponse executeGet(String url) {
		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 设置超时时间10秒
		HttpParams params = httpClient.getParams();
		params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
		try {
			// 建立HTTP Get对象
			HttpGet httpRequest = new HttpGet(url);
			// 发出HTTP request
			response = httpClient.execute(httpRequest);
			// 读出响应体, 关闭连接后调用者仍可读取
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		} catch (Exception e) {
			DebugLogger.logError("HttpManage", "Update HttpManager Request Exception");
		} finally {
			// Runs on every path, so each call creates and shuts down its own client.
			httpClient.getConnectionManager().shutdown();
		}
		// Null when the request throws; the exception is logged, not rethrown.
		return response;
	}
}
