/*
 * Builds a service URL and fetches a JSON array from it. Example: method "GetRestaurants" plus
 * addParameter("AppID", 12) gives service_url + "GetRestaurants?AppID=12&".
 */
package net.cytalia.android.mobileapp.data;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.cytalia.android.mobileapp.R;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONRequest {
	protected String url;
	protected JSONArray response;
	
	public JSONRequest(Context context, String method) {
		url = context.getString(R.string.service_url) + method + "?";
	}
	
	public void addParameter(String name, int value) {
		url += name + "=" + value + "&";
	}
	
	// Calls the service; an HTTP error or an answer that is no JSON array throws
	public void execute() throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try {
			// The \A delimiter makes next() return the whole body as one token.
			response = new JSONArray(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Null until execute has succeeded.
	 */
	public JSONArray getResponse() {
		return response;
	}
}
