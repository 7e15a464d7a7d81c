/*
 * Device and browser of a run request, bound from the JSON keys Device and Browser; only the
 * browser is read when runs are queued.
 */
package dalberia.automationcore.services.payloads;

import com.fasterxml.jackson.annotation.JsonSetter;

public class DeviceType {

	private String device;
	private String browser;

	public String getDevice() {
		return device;
	}

	@JsonSetter("Device")
	public void setDevice(String device) {
		this.device = device;
	}

	public String getBrowser() {
		return browser;
	}

	@JsonSetter("Browser")
	public void setBrowser(String browser) {
		this.browser = browser;
	}

}
