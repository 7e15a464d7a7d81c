/*
 * Drives POST /automation/run through MockMvc with a JSON array of runs, then checks both what
 * lands in the queue and the answered status. Each test first puts a fresh producer into the
 * static AutomationCoreApplication.aquilaRequestProducerUtil field. That makes the controller
 * write to a queue the test owns. Because the field is shared static state, every test must
 * replace it before posting.
 */
package dalberia.automationcore.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import dalberia.automationcore.AutomationCoreApplication;
import dalberia.automationcore.services.queue.AquilaRequestProducerUtil;
import dalberia.automationcore.services.queue.AutomationRunTrigger;
import dalberia.automationcore.services.queue.CommandLineArgs;

@SpringBootTest
@AutoConfigureMockMvc
public class AquilaRunExecutionControllerTest {

	@Autowired
	private MockMvc mockMvc;

	@Test
	public void queuesChromeRunsAndBacksThemUp() throws Exception {
		BlockingQueue<AutomationRunTrigger> queue = new LinkedBlockingQueue<>(500);
		// Capacity 500 leaves room for every posted run, so only the browser check limits what is
		// queued.
		AutomationCoreApplication.aquilaRequestProducerUtil = new AquilaRequestProducerUtil(queue);
		// Browser matching ignores case: Chrome and chrome are queued and Firefox is dropped,
		// giving the 2 entries asserted below.
		String runs = "[" + run(101, "Chrome") + "," + run(102, "chrome") + "," + run(103, "Firefox") + "]";

		mockMvc.perform(post("/automation/run").contentType(MediaType.APPLICATION_JSON).content(runs))
				.andExpect(content().json("{\"status\":\"success\"}"));

		assertEquals(2, queue.size());
		// peek returns run 101, so posting order is kept. The request keys FrameworkLink, UserName
		// and Password end up as testURL, userName and password.
		AutomationRunTrigger first = queue.peek();
		assertEquals(101L, first.getRunId());
		assertEquals(11L, first.getWorkUnitId());
		assertEquals("https://app.example/101", first.getTestURL());
		assertEquals("user101", first.getUserName());
		assertEquals("pw101", first.getPassword());
		// The backup file must list only queued runs, so nothing from run 103 may appear in it.
		String backup = Files.readString(Paths.get(CommandLineArgs.queueBackupFilePath));
		assertTrue(backup.contains("\"runId\":101") && backup.contains("\"runId\":102"), backup);
		assertFalse(backup.contains("103"), backup);
	}

	@Test
	public void answersFailureWhenARunCannotBeQueued() throws Exception {
		AutomationCoreApplication.aquilaRequestProducerUtil = new AquilaRequestProducerUtil(new LinkedBlockingQueue<>(500));
		// MockMvc handles the request on this thread. The set interrupt flag is expected to make
		// queuing fail, so the controller must answer Failure.
		Thread.currentThread().interrupt();
		try {
			mockMvc.perform(post("/automation/run").contentType(MediaType.APPLICATION_JSON)
					.content("[" + run(104, "Chrome") + "]")).andExpect(content().json("{\"status\":\"Failure\"}"));
		} finally {
			// Clears the flag so the interrupt cannot leak into later tests on the same thread.
			Thread.interrupted();
		}
	}

	/**
	 * Builds one run in the request's format, with capitalised keys and the browser nested under
	 * DeviceType. The work unit is always 11, and the URL, user and password derive from runId:
	 * 101 gives app.example/101, user101 and pw101.
	 */
	private static String run(int runId, String browser) {
		return "{\"RunId\":" + runId + ",\"WorkUnitId\":11,\"FrameworkLink\":\"https://app.example/" + runId
				+ "\",\"DeviceType\":{\"Device\":\"Desktop\",\"Browser\":\"" + browser + "\"},\"UserName\":\"user"
				+ runId + "\",\"Password\":\"pw" + runId + "\"}";
	}
}
