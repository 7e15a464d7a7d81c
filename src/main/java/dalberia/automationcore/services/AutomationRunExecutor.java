/*
 * Picks the Chrome payloads out of a request and hands each one, as a trigger, to the shared
 * producer created in main.
 */
package dalberia.automationcore.services;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import dalberia.automationcore.AutomationCoreApplication;
import dalberia.automationcore.services.payloads.AutomationRunPayload;

@Service
public class AutomationRunExecutor {

	private static final Logger LOGGER = LogManager.getLogger(AutomationRunExecutor.class);

	public boolean queueTestAutomationRuns(List<AutomationRunPayload> automationRunPayload) {

		for (AutomationRunPayload automationRunPayloadObj : automationRunPayload) {
			// Payloads for other browsers are skipped but still leave the result true; a payload
			// with no DeviceType or browser throws NullPointerException, which is not caught here.
			if (automationRunPayloadObj.getDeviceType().getBrowser().equalsIgnoreCase("Chrome")) {
				try {
					LOGGER.info("Queueing Chrome browser related task");
					queueAutomationRunRequest(automationRunPayloadObj);
				} catch (IllegalStateException | InterruptedException exception) {
					// Payloads queued earlier in the same list stay queued when a later one fails;
					// nothing is taken back out.
					return false;
				}
			}
		}
		return true;
	}

	public void queueAutomationRunRequest(AutomationRunPayload automationRunPayload) throws InterruptedException {
		// Relies on main having set the static producer; put blocks the request thread while the
		// queue is full.
		AutomationCoreApplication.aquilaRequestProducerUtil.queueRequest(automationRunPayload.convertToAutomationRunTrigger());
	}
}
