/*
 * Describes one automation run to execute: its run and work-unit ids, the test URL and the login
 * used there. Triggers are queued through the producer, which also writes them to a backup file. A
 * newly built consumer reloads that file in order, then takes each trigger to start a run. The
 * no-argument constructor and the setters let a trigger be filled field by field.
 */
package dalberia.automationcore.services.queue;

public class AutomationRunTrigger {

	private Long runId;
	private Long workUnitId;
	private String userName;
	private String password;
	private String testURL;

	public AutomationRunTrigger() {
	}

	/**
	 * Arguments go in the order runId, workUnitId, userName, password, testURL. Two are Longs and
	 * three are Strings, so swapping two of the same type still compiles.
	 */
	public AutomationRunTrigger(Long runId, Long workUnitId, String userName, String password, String testURL) {
		this.runId = runId;
		this.workUnitId = workUnitId;
		this.userName = userName;
		this.password = password;
		this.testURL = testURL;
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public Long getWorkUnitId() {
		return workUnitId;
	}

	public void setWorkUnitId(Long workUnitId) {
		this.workUnitId = workUnitId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTestURL() {
		return testURL;
	}

	public void setTestURL(String testURL) {
		this.testURL = testURL;
	}

	@Override
	public String toString() {
		// the password is masked so it never reaches the logs
		return "AutomationRunTrigger [runId=" + runId + ", workUnitId=" + workUnitId + ", userName=" + userName
				+ ", password=" + (password != null ? "****" : null) + ", testURL=" + testURL + "]";
	}
}
