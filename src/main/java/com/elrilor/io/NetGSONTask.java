/*
 * Fetches an HTTP response as text and maps it with Gson to the class given in the constructor. It
 * uses a registered JsonDeserializer and deserializeToClass instead when one is present. Progress
 * goes out as -2 before reading, 100 after the body is read and -1 on failure, with the exception
 * kept in throwable.
 */
package com.elrilor.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class NetGSONTask extends NetTask {
	private Class<?> toClass;
	private Class<?> deserializeToClass;
	private JsonDeserializer<?> jsonDeserializer;

	/**
	 * A null httpClient is replaced by Utils.getHTTPClient() when the task runs.
	 */
	public NetGSONTask(Class<?> clazz, OnProcessListener onProcessListener,
			HttpClient httpClient) {
		super(onProcessListener);
		this.toClass = clazz;
		this.client = httpClient;
	}

	protected Object doInBackground(HttpRequest... params) {
		httpRequest = params[0];
		StringBuilder result = new StringBuilder();
		Object object = null;
		String line;
		if (client == null)
			client = Utils.getHTTPClient();
		try {
			HttpResponse response = client.execute((HttpUriRequest) httpRequest);
			entity = response.getEntity();
			totalLength = entity.getContentLength();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			publishProgress(-2);
			while ((line = reader.readLine()) != null) {
				result.append(line + "\n");
				// Counts characters, plus one for each line break that readLine strips, not bytes
				// of the body.
				offset += line.length() + 1;
			}
			publishProgress(100);
			reader.close();
			String json = result.toString();
			Gson gson = new Gson();
			// A custom deserializer is registered only for deserializeToClass, and the result is
			// then of that type rather than toClass.
			if (jsonDeserializer != null) {
				GsonBuilder gsonBuilderModels = new GsonBuilder();
				gsonBuilderModels.registerTypeAdapter(deserializeToClass,
						jsonDeserializer);
				object = gsonBuilderModels.create().fromJson(json, deserializeToClass);
			} else {
				object = gson.fromJson(json, toClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throwable = e;
			// Aborting the request closes the response stream under the reader and frees the connection
			((HttpUriRequest) httpRequest).abort();
			publishProgress(-1);
		}
		// Stays null when the request, the reading or the mapping fails.
		return object;
	}

}
