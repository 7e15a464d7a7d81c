/*
 * Holds one run request bound from JSON whose keys start with a capital letter (RunId, WorkUnitId,
 * FrameworkLink, DeviceType, UserName, Password), as set on each setter. Its only other job is to
 * turn itself into the trigger the queue carries.
 */
package dalberia.automationcore.services.payloads;

import com.fasterxml.jackson.annotation.JsonSetter;

import dalberia.automationcore.services.queue.AutomationRunTrigger;

public class AutomationRunPayload {

	private Long runId;
	private Long workUnitId;
	private String frameworkLink;
	private DeviceType deviceType;
	private String userName;
	private String password;

	public String getFrameworkLink() {
		return frameworkLink;
	}

	@JsonSetter("FrameworkLink")
	public void setFrameworkLink(String frameworkLink) {
		this.frameworkLink = frameworkLink;
	}

	public Long getRunId() {
		return runId;
	}

	@JsonSetter("RunId")
	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public Long getWorkUnitId() {
		return workUnitId;
	}

	@JsonSetter("WorkUnitId")
	public void setWorkUnitId(Long workUnitId) {
		this.workUnitId = workUnitId;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	@JsonSetter("DeviceType")
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * DeviceType is dropped here: it only decides, in AutomationRunExecutor, whether the payload
	 * is queued at all. frameworkLink is passed in the last position, the one the consumer reads
	 * back through getTestURL.
	 */
	public AutomationRunTrigger convertToAutomationRunTrigger() {
		return new AutomationRunTrigger(this.runId, this.workUnitId, this.userName, this.password, this.frameworkLink);
	}

	public String getUserName() {
		return userName;
	}

	@JsonSetter("UserName")
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	@JsonSetter("Password")
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A null password still prints as null and any set value, even an empty one, prints as four
	 * stars, so logs show whether a password came in but never its text.
	 */
	@Override
	public String toString() {
		// the password is masked so it never reaches the logs
		return "AutomationRunPayload [runId=" + runId + ", workUnitId=" + workUnitId + ", frameworkLink="
				+ frameworkLink + ", deviceType=" + deviceType + ", userName=" + userName + ", password="
				+ (password != null ? "****" : null) + "]";
	}

	
}
