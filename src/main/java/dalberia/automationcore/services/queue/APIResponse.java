/*
 * Pairs the HTTP status code of one call with its response body text and entity. The code and body
 * are read back through getters.
 */
package dalberia.automationcore.services.queue;

import org.apache.http.HttpEntity;

public class APIResponse {

	private int status;
	private String responseJson;
	private HttpEntity entity;

	public APIResponse(int status, String responseJson, HttpEntity entity) {
		this.status = status;
		this.responseJson = responseJson;
		this.entity = entity;
	}

	public int getStatus() {
		return status;
	}

	public String getResponseJson() {
		return responseJson;
	}
}
