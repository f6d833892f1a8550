/*
 * Wraps one Volley JSON request so that both the success and the error reach a single
 * IParseListener, tagged with the caller's request code. getResponse chooses GET or a multipart
 * POST from the file that setFile stored on the instance, and queues the request on MyVolley's
 * shared queue, so MyVolley.init must already have run.
 */
package com.android.volley.examples.toolbox.updated;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.examples.toolbox.MyVolley;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Sends one request through MyVolley's queue and answers the listener, with the request code,
 * on the main thread. A file set with setFile goes as a multipart part of a POST; the other
 * values stay in the URL.
 */
public class JSONRequestResponse {
	private static final String BOUNDARY = "----JSONRequestResponseBoundary";
	private String fileKey;
	/**
	 * Empty means no file, so getResponse sends a GET. A file path set once stays for every later
	 * call on this instance.
	 */
	private String filePath = "";

	public JSONRequestResponse(Context context) {
	}

	public void setFile(String key, String path) {
		fileKey = key;
		filePath = path;
	}

	public void getResponse(String url, final int requestCode, final IParseListener listener) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listener.SuccessResponse(response, requestCode);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				listener.ErrorResponse(volleyError, requestCode);
			}
		};
		Request<JSONObject> request;
		// A null or empty path takes the GET branch.
		if (filePath != null && filePath.length() > 0) {
			// The null body selects the String-body constructor. The real body comes from the
			// getBody override below.
			request = new JsonObjectRequest(Request.Method.POST, url, (String) null, success, error) {
				@Override
				public String getBodyContentType() {
					return "multipart/form-data; boundary=" + BOUNDARY;
				}

				@Override
				public byte[] getBody() {
					try {
						return multipartBody();
					} catch (IOException e) {
						// A file that cannot be read gives a null body instead of an exception.
						return null;
					}
				}
			};
		} else {
			request = new JsonObjectRequest(Request.Method.GET, url, (String) null, success, error);
		}
		// Responses are never cached, so each call reaches the server.
		request.setShouldCache(false);
		MyVolley.getRequestQueue().add(request);
	}

	/**
	 * Builds one form part: the header with fileKey and the file's bare name, the raw file bytes,
	 * then the closing boundary. The file is read again on every getBody call.
	 */
	private byte[] multipartBody() throws IOException {
		File file = new File(filePath);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey
				+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
