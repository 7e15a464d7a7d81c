/*
 * Exposes one POST endpoint that takes a JSON array of run payloads and passes it to
 * AutomationRunExecutor for queueing. It then returns a status object whose text reports whether
 * every selected payload was queued.
 */
package dalberia.automationcore.controller;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import dalberia.automationcore.services.AutomationRunExecutor;
import dalberia.automationcore.services.payloads.AutomationRunPayload;
import dalberia.automationcore.services.payloads.AutomationRunTriggerStatus;

@RestController
public class AquilaRunExecutionController {

	@Autowired
	private AutomationRunExecutor automationRunService;

	private static final String template = "Hello, %s!";
	private static final Logger LOGGER = LogManager.getLogger(AquilaRunExecutionController.class);

	@CrossOrigin(origins = "*")
	@PostMapping(path = "/automation/run", consumes = "application/json", produces = "application/json")
	@ResponseBody
	public AutomationRunTriggerStatus triggerAutomationRuns(
			@RequestBody List<AutomationRunPayload> automationRunPayload) {

		// The list prints each element through AutomationRunPayload.toString, so passwords show
		// masked here.
		LOGGER.info("Automation Run payload request " + automationRunPayload);
		// The two status strings differ in case ("success" vs "Failure"), so clients must compare
		// them exactly as written.
		if (automationRunService.queueTestAutomationRuns(automationRunPayload)) {
			return new AutomationRunTriggerStatus("success");
		} else {
			return new AutomationRunTriggerStatus("Failure");
		}
	}
}
