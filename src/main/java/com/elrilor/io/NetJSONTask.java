/*
 * Downloads an HTTP response and parses the whole body as one JSON object, kept in a field for
 * getJson. The reading and progress reporting match the other line-based tasks: -2 before reading,
 * 100 when done and -1 with throwable set on failure.
 */
package com.elrilor.io;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class NetJSONTask extends NetTask {

	private JSONObject json;

	/**
	 * Leaves client null, so the default client from Utils is used when the task runs.
	 */
	public NetJSONTask(OnProcessListener onProcessListener) {
		super(onProcessListener);

	}

	public NetJSONTask(OnProcessListener onProcessListener,
			HttpClient httpClient) {
		super(onProcessListener);
		this.client = httpClient;
	}

	@Override
	protected JSONObject doInBackground(HttpRequest... params) {
		httpRequest = params[0];
		StringBuilder result = new StringBuilder();
		String line;
		if (client == null)
			client = Utils.getHTTPClient();
		// Must be set before execute, because the header is sent with this request.
		httpRequest
				.setHeader("User-Agent",
						"Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19");
		try {
			HttpResponse response = client.execute((HttpUriRequest) httpRequest);
			entity = response.getEntity();
			totalLength = entity.getContentLength();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			publishProgress(-2);
			while ((line = reader.readLine()) != null) {
				result.append(line + "\n");
				offset += line.length() + 1;
			}
			publishProgress(100);
			reader.close();
			System.out.println(httpRequest.getRequestLine());
			System.out.println(result.toString());
			// Throws if the body is not a JSON object, and the catch then leaves json unset.
			json = new JSONObject(result.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throwable = e;
			// Aborting the request closes the response stream under the reader and frees the connection
			((HttpUriRequest) httpRequest).abort();
			publishProgress(-1);
		}
		return json;
	}

	/**
	 * Returns null until a response has parsed successfully.
	 */
	public JSONObject getJson() {
		return json;
	}

}
