package com.app.downloadmanager.gcm;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Response implements Serializable {
	
	public static final String SUCCESS_STATUS_CODE = "success";
	public static final String FAILURE_STATUS_CODE = "failure";
	
	/**
	 * These fields are static, so each Response parsed from JSON that holds "zone_min_bid"
	 * overwrites them for every reader.
	 */
	public static boolean isGeoZone;
	public static double zoneMinBid;
	public static double geoZoneMinBid;

	public static double maxBid;

	private String status;
	private String content;

	public Response() {

	}

	/**
	 * Build a response
	 * 
	 * @param status
	 * @param content
	 */
	public Response(String status, String content) {
		this.status = status;
		this.content = content;
	}

	/**
	 * Build a response from a JSON
	 * 
	 * @param json
	 *            containing 'status' and 'content'
	 * @throws JSONException
	 */
	public Response(JSONObject json) throws JSONException {
		status = json.getString("status");
		// "content" is read only when the object has at least two keys. A two-key object without
		// "content" makes getString throw JSONException.
		if (json.length() >= 2) {
			content = json.getString("content");
		}
		// Once zone_min_bid is present, max_bid and geo_option must be too or this throws.
		// geo_zone_min_bid is required only when geo_option is 1.
		if (json.has("zone_min_bid")) {
			zoneMinBid = json.getDouble("zone_min_bid");
			maxBid = json.getDouble("max_bid");
			isGeoZone = json.getInt("geo_option") == 1;
			if (isGeoZone) {
				geoZoneMinBid = json.getDouble("geo_zone_min_bid");
			}
		}
	}

	/**
	 * Get the response status
	 * 
	 * @return String a status between 'success' and 'failure' ie. see
	 *         SUCCESS_STATUS_CODE and FAILURE_STATUS_CODE
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Set the appropriate status of the request
	 * 
	 * @param status
	 *            the request status, see SUCCESS_STATUS_CODE and
	 *            FAILURE_STATUS_CODE.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Get the response content
	 * 
	 * @return String containing the content of the response
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Set the response content
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return true if the status of this response is success
	 */
	public boolean isSuccess() {
		// Throws NullPointerException if status was never set, for example after the no-argument
		// constructor.
		return status.equals(SUCCESS_STATUS_CODE);
	}

}
