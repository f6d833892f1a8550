/*
 * Receives the result of a JSONRequestResponse call, either the JSON or the error, with the
 * caller's request code.
 */
package com.android.volley.examples.toolbox.updated;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface IParseListener {
	public void ErrorResponse(VolleyError error, int requestCode);

	public void SuccessResponse(JSONObject response, int requestCode);
}
