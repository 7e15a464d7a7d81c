/*
 * Holds one status text, such as success or Failure, sent back after runs are queued.
 */
package dalberia.automationcore.services.payloads;

public class AutomationRunTriggerStatus {

	private String status;

	public AutomationRunTriggerStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
