/*
 * Sends one JSON request per call to the SDK server and parses the JSON reply. get, post and put
 * only choose the method and the body. request builds the URL from the system property and the
 * path and attaches the current AppC token. It returns null when the exchange fails with an I/O
 * error or the body is empty.
 */
package net.dravivan.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * SDKサーバとの通信。接続先はシステムプロパティ net.dravivan.sdk.server（既定 http://localhost:8080/）
 */
final class Http {
	static final String SERVER_PROPERTY = "net.dravivan.sdk.server";

	static JSONObject get(String path) throws Exception {
		return request("GET", path, null);
	}

	static JSONObject post(String path, JSONObject json) throws Exception {
		return request("POST", path, json);
	}

	static JSONObject put(String path, JSONObject json) throws Exception {
		return request("PUT", path, json);
	}

	/**
	 * 応答のJSON（応答がない場合はnull）
	 */
	private static JSONObject request(String method, String path, JSONObject json) throws Exception {
		// The property is read on every call, so a change affects the next request. The path is
		// joined without a separator, so the base URL must end in a slash.
		URL url = new URL(System.getProperty(SERVER_PROPERTY, "http://localhost:8080/") + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Sent on every request, including init, with whatever AppC.getToken returns at that
			// moment.
			conn.setRequestProperty("X-Token", AppC.getToken());
			if (json != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(json.toString().getBytes("UTF-8"));
				out.close();
			}
			// Status 400 and above reads the error stream, so a JSON error body is still parsed
			// and returned.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read reports the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.size() == 0 ? null : new JSONObject(body.toString("UTF-8"));
		} catch (java.io.IOException ex) {
			return null;
		} finally {
			conn.disconnect();
		}
	}
}
